/*
 * Keeps one selector per strategy class. On first request it builds that class once by reflection
 * through its no-argument constructor, and later calls reuse the same instance;
 * strategySelectorResult hands a stage and link straight to it.
 */
package com.yy.base.imageloader.strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个策略类对应一个选择器，策略实例只创建一次
 */
public final class StrategySelector {

    private static final Map<Class<? extends IUrlStrategy>, StrategySelector> sSelectors = new ConcurrentHashMap<>();

    private final IUrlStrategy strategy;

    private StrategySelector(IUrlStrategy strategy) {
        this.strategy = strategy;
    }

    public static StrategySelector getStrategySelector(Class<? extends IUrlStrategy> strategyClass) {
        return sSelectors.computeIfAbsent(strategyClass, cls -> {
            try {
                return new StrategySelector(cls.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A missing constructor or one that throws ends here, nothing is stored, and the
                // next call tries again.
                throw new IllegalStateException("can not create strategy " + cls.getName(), e);
            }
        });
    }

    public String strategySelectorResult(StrategyStatus status, String url) {
        return strategy.handle(status, url);
    }
}
