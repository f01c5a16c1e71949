package com.yy.base.imageloader.strategy;

/**
 * 对某一阶段的链接进行处理的策略
 */
public interface IUrlStrategy {

    /**
     * @return 处理后的链接，不处理则原样返回
     */
    String handle(StrategyStatus status, String url);
}
