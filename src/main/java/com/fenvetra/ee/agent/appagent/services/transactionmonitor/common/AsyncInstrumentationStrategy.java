package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Which way async work is followed: by instrumenting task constructors (the legacy way) or by
 * announcing segments of the running transaction. The constructor strategy is off.
 */
@Singleton
public class AsyncInstrumentationStrategy {

    /**
     * Told when the strategy changes.
     */
    public interface Listener {
        void switchInstrumentationStrategy(boolean isConstructorStrategy);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private volatile boolean constructorStrategy = false;

    @Inject
    public AsyncInstrumentationStrategy() {
    }

    public boolean shouldUseConstructorInstrumentationForAsync() {
        return constructorStrategy;
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }
}
