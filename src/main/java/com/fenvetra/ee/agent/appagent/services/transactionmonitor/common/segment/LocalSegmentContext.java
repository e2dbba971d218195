package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One segment of a {@link ServerTransaction}: the part of it that runs on one thread. The
 * originating segment binds itself to its new transaction; a later segment continues the
 * transaction of the segment that announced it.
 */
public class LocalSegmentContext implements ICurrentTransactionContext {

    /**
     * What the segment records of its request: user experience and errors.
     */
    public static class DataHandler {

        private final ErrorHandler errorHandler = new ErrorHandler();

        /**
         * Sets the segment's user experience from its time against the BT's thresholds.
         */
        public void evaluateUserExperience(LocalSegmentContext segment, int elapsedMillis) {
            throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
        }

        public ErrorHandler getErrorHandler() {
            return errorHandler;
        }
    }

    /**
     * The errors of one segment.
     */
    public static class ErrorHandler {

        /**
         * Returns whether the error was accepted for the segment.
         */
        public boolean reportError(IErrorObject error) {
            throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
        }
    }

    private final ServerTransaction txn;
    private final AgentBusinessTransaction businessTransaction;
    private final Thread thread;
    private final ITransactionMonitor txMonitor;
    private final IAgentProperties propertyContainer;
    private final String requestGUID;
    private final long startTime;
    private volatile int totalTime;
    private final DataHandler dataHandler = new DataHandler();
    private final AtomicBoolean terminated = new AtomicBoolean();
    private volatile boolean errorCodeSet;
    private volatile RequestUserExperience requestExperience;
    // Taken by the snapshot service; none until then.
    private volatile Snapshot snapshot;

    /**
     * The originating segment of a new transaction, on the calling thread.
     */
    public LocalSegmentContext(ServerTransaction txn) {
        this(txn, Thread.currentThread(), null, null);
    }

    /**
     * The originating segment of a new transaction.
     */
    public LocalSegmentContext(ServerTransaction txn, Thread thread, ITransactionMonitor txMonitor,
                               IAgentProperties propertyContainer) {
        this.txn = txn;
        this.businessTransaction = txn.getBusinessTransaction();
        this.thread = thread;
        this.txMonitor = txMonitor;
        this.propertyContainer = propertyContainer;
        this.requestGUID = UUID.randomUUID().toString();
        this.startTime = ClockUtils.getCurrentTime();
        txn.bindOriginSegment(this);
    }

    /**
     * A later segment, on the calling thread, of the transaction of the segment that announced it.
     */
    public LocalSegmentContext(LocalSegmentContext parent, AgentBusinessTransaction abt) {
        this.txn = parent.txn();
        this.businessTransaction = abt;
        this.thread = Thread.currentThread();
        this.txMonitor = parent.txMonitor;
        this.propertyContainer = parent.propertyContainer;
        this.requestGUID = parent.getRequestGUID();
        this.startTime = ClockUtils.getCurrentTime();
    }

    public ServerTransaction txn() {
        return txn;
    }

    /**
     * True for the first caller only, so a segment is terminated once.
     */
    public boolean obtainPermissionToTerminate() {
        return terminated.compareAndSet(false, true);
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public void setRequestExperience(RequestUserExperience requestExperience) {
        this.requestExperience = requestExperience;
    }

    /**
     * The transaction's begin time (ms, controller clock) as carried between tiers.
     */
    public String getSkewAdjustedBeginTimestamp() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    public boolean isStalledRequest() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    public String getStallEventMsg() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    /**
     * The components (tiers) the transaction passed through before this one.
     */
    public List<ComponentLink> getCallerComponentList() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    @Override
    public IRequestDataStore getRequestDataStore() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    @Override
    public String getRequestGUID() {
        return requestGUID;
    }

    @Override
    public boolean isErrorCodeSet() {
        return errorCodeSet;
    }

    @Override
    public void setErrorCodeSet(boolean errorCodeSet) {
        this.errorCodeSet = errorCodeSet;
    }

    @Override
    public String toString() {
        return "LocalSegmentContext@" + System.identityHashCode(this) + "[" + requestGUID + " on "
                + (thread == null ? null : thread.getName()) + ", " + businessTransaction + "]";
    }
}
