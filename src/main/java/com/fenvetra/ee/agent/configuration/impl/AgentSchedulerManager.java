/*
 * Offers the agent a single process-wide scheduler. GLOBAL_SCHEDULER adapts the agent's scheduling
 * interface onto a two-thread ScheduledThreadPoolExecutor: it converts AgentTimeUnit to TimeUnit
 * and returns the cancel method of each scheduled future as the task's handle. Every task is
 * wrapped before scheduling, so a failure is logged rather than escaping into the executor.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Holds the agent's one scheduled executor. Its threads are daemons, so they never keep the JVM alive.
 */
public class AgentSchedulerManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger(AgentSchedulerManager.class.getName());

    /**
     * Two core threads serve every agent task, so a task that blocks holds one of only two threads
     * and can delay the others.
     */
    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(2, r -> {
        Thread thread = new Thread(r, "Fenvetra-Agent-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private static final IAgentScheduledExecutorService GLOBAL_SCHEDULER = new IAgentScheduledExecutorService() {
        @Override
        public IAgentScheduledFuture schedule(IAgentRunnable task, long delay, AgentTimeUnit unit) {
            // The method reference binds this scheduling's ScheduledFuture, so invoking the
            // returned handle cancels exactly this task.
            return EXECUTOR.schedule(guarded(task), delay, unit.toTimeUnit())::cancel;
        }

        @Override
        public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
            return EXECUTOR.scheduleAtFixedRate(guarded(task), initialDelay, period, unit.toTimeUnit())::cancel;
        }

        @Override
        public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit) {
            return EXECUTOR.scheduleWithFixedDelay(guarded(task), initialDelay, delay, unit.toTimeUnit())::cancel;
        }
    };

    static {
        // Cancelled tasks leave the work queue at once instead of waiting out their delay, so
        // cancelled long-delay or periodic tasks do not pile up.
        EXECUTOR.setRemoveOnCancelPolicy(true);
    }

    private AgentSchedulerManager() {
    }

    public static IAgentScheduledExecutorService getAgentGlobalScheduler() {
        return GLOBAL_SCHEDULER;
    }

    // A periodic task that throws would silently stop repeating, so failures are logged and swallowed
    private static Runnable guarded(IAgentRunnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                // Catching Throwable also covers Errors; the task's toString identifies it in the
                // log.
                logger.error("Scheduled task " + task + " failed", t);
            }
        };
    }
}
