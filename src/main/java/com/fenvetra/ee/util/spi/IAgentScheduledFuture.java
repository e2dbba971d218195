/*
 * Handle of a scheduled task that can cancel it, optionally interrupting a running execution.
 */
package com.fenvetra.ee.util.spi;

public interface IAgentScheduledFuture {

    boolean cancel(boolean mayInterruptIfRunning);
}
