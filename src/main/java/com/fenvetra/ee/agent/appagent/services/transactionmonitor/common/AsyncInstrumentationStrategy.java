package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Which way async work is followed: task constructors (legacy, off) or announced segments.
 */
@Singleton
public class AsyncInstrumentationStrategy {

    public interface Listener {
        void switchInstrumentationStrategy(boolean isConstructorStrategy);
    }

    @Inject
    public AsyncInstrumentationStrategy() {
    }

    public boolean shouldUseConstructorInstrumentationForAsync() {
        return false;
    }

    // The strategy never changes, so no listener is ever told.
    public void registerListener(Listener listener) {
    }
}
