/*
 * Schedules agent tasks once after a delay, or repeatedly at a fixed rate or with a fixed gap
 * between runs; each call returns a handle for cancelling.
 */
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public interface IAgentScheduledExecutorService {

    IAgentScheduledFuture schedule(IAgentRunnable task, long delay, AgentTimeUnit unit);

    IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit);

    IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit);
}
