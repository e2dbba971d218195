/*
 * Buffers snapshot JSON strings in a capped lock-free queue and sends them in batches, as
 * newline-separated text, through the configuration channel. start schedules flush every 60
 * seconds on the agent's global scheduler; stop cancels that schedule and flushes once more. A
 * failed post puts the batch back so it is retried on the next flush. hotDisable only stops new
 * snapshots from being queued; snapshots already queued are still sent.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues transaction snapshots and posts them to the controller's /snapshots every minute and at shutdown.
 */
public class TransactionSnapshotService implements IAgentService, IShutdownHook {

    public static final String NAME = "SnapshotService";
    private static final long SEND_INTERVAL_IN_SECONDS = 60;
    private static final int MAX_QUEUED = 1000;

    private final IConfigurationChannel channel;
    private final IAgentSchedulerManager schedulerManager;
    private final Queue<String> queue = new ConcurrentLinkedQueue<>();
    private volatile boolean enabled = true;
    private IAgentScheduledFuture future;

    @Inject
    public TransactionSnapshotService(IConfigurationChannel channel, IAgentSchedulerManager schedulerManager) {
        this.channel = channel;
        this.schedulerManager = schedulerManager;
    }

    public void add(String snapshot) {
        // Drops the snapshot while the service is disabled or once 1000 are queued. The size check
        // and the add are separate steps, so concurrent adders can push the queue slightly past
        // the cap.
        if (enabled && queue.size() < MAX_QUEUED) {
            queue.add(snapshot);
        }
    }

    @Override
    public synchronized void flush() {
        List<String> snapshots = new ArrayList<>();
        // Drains the queue until poll returns null, so entries added while the loop runs may be
        // taken too.
        for (String snapshot; (snapshot = queue.poll()) != null; ) {
            snapshots.add(snapshot);
        }
        // Each snapshot ends with a newline, e.g. two entries post "{a}\n{b}\n". On a failed post
        // they are re-queued through add, so snapshots beyond the cap, or all of them while
        // disabled, are lost.
        if (!snapshots.isEmpty() && !channel.post("/snapshots", String.join("\n", snapshots) + "\n")) {
            snapshots.forEach(this::add);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
    }

    @Override
    public void configure(IServiceConfig serviceConfig) {
    }

    @Override
    public void start() {
        future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this::flush,
                SEND_INTERVAL_IN_SECONDS, SEND_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
    }

    @Override
    public void allServicesStarted() {
    }

    @Override
    public void stop() {
        if (future != null) {
            // Passing false lets a flush that is already running finish; the explicit flush
            // afterwards sends what remains.
            future.cancel(false);
        }
        flush();
    }

    @Override
    public void hotDisable() {
        enabled = false;
    }

    @Override
    public void hotEnable() {
        enabled = true;
    }
}
