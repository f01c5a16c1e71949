package com.yy.base.imageloader.strategy;

/**
 * 链接处理所处的阶段
 */
public enum StrategyStatus {
    /** 即将发起请求的最终链接 */
    FINAL
}
