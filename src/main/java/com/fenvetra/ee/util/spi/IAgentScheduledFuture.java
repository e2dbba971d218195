package com.fenvetra.ee.util.spi;

public interface IAgentScheduledFuture {

    /**
     * Stops further runs; true also interrupts a run in progress.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
