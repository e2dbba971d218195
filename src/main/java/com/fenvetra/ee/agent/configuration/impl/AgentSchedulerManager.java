package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the agent's one scheduled executor. Its threads are daemons, so they never keep the JVM alive.
 */
public class AgentSchedulerManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger(AgentSchedulerManager.class.getName());
    private static final int POOL_SIZE = 2;

    private static final IAgentScheduledExecutorService GLOBAL_SCHEDULER = new Scheduler(createExecutor());

    private AgentSchedulerManager() {
    }

    public static IAgentScheduledExecutorService getAgentGlobalScheduler() {
        return GLOBAL_SCHEDULER;
    }

    private static ScheduledExecutorService createExecutor() {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Fenvetra-Agent-Scheduler-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(POOL_SIZE, factory);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * A periodic task that throws would silently stop repeating, so failures are logged and swallowed.
     */
    private static Runnable guarded(final IAgentRunnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.error("Scheduled task " + task + " failed", t);
                }
            }
        };
    }

    private static final class Scheduler implements IAgentScheduledExecutorService {
        private final ScheduledExecutorService executor;

        Scheduler(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public IAgentScheduledFuture schedule(IAgentRunnable task, long delay, AgentTimeUnit unit) {
            return new Future(executor.schedule(guarded(task), delay, unit.toTimeUnit()));
        }

        @Override
        public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
            return new Future(executor.scheduleAtFixedRate(guarded(task), initialDelay, period, unit.toTimeUnit()));
        }

        @Override
        public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit) {
            return new Future(executor.scheduleWithFixedDelay(guarded(task), initialDelay, delay, unit.toTimeUnit()));
        }
    }

    private static final class Future implements IAgentScheduledFuture {
        private final ScheduledFuture<?> future;

        Future(ScheduledFuture<?> future) {
            this.future = future;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }
    }
}
