/*
 * Follows one business transaction from its origin segment through any asynchronous segments,
 * using a pending-task count guarded by SEGMENTS_LOCK. The state moves from INIT to OPEN when
 * bindOriginSegment runs, which must be the first call. Each later task is first announced with
 * incrementAsyncTasksCount and then ended either by onSegmentComplete or by
 * decrementAsyncTasksCount. The thread whose call brings the count to zero closes the transaction.
 * That thread computes start, end, response and end-to-end times from the completed segments,
 * updates the origin snapshot, unpins any snapshot cluster and hands a copy of the segment list to
 * the reporter. Error acceptance, endpoint association and async response recording are allowed
 * only while the transaction is OPEN.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServerTransaction {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.ServerTransaction");
    /**
     * Rate-limited wrapper of logger, used for messages that can repeat for many transactions.
     */
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 300000l);

    private final AgentBusinessTransaction businessTransaction;
    private final ServerTransactionReporter reporter;
    private final TxnTracer txnTracer;
    private ServiceEndPointADD serviceEndpoint;
    private volatile IErrorObject transactionError;
    /**
     * Number of segments (the origin plus announced async tasks) not yet ended. It changes only
     * under SEGMENTS_LOCK, and reaching zero closes the transaction.
     */
    private int numberOfPendingTasks;
    private final SegmentCountTracker segmentCountTracker;
    /**
     * Segments passed to onSegmentComplete, in completion order, including the origin once it
     * finishes. They are used for timing and reporting.
     */
    private final List<LocalSegmentContext> completedSegments = new ArrayList<>();
    /**
     * Count of completedSegments entries, read by toString and by
     * hasRoomForFutureSegmentAnnouncements.
     */
    private int numberOfCompletedSegments;
    private LocalSegmentContext firstSegment;
    /**
     * Set when the origin segment itself completes. It decides whether a later response time can
     * overwrite the origin's total time.
     */
    private boolean isFirstSegmentComplete;
    /**
     * Segment that recorded the async response; it stays null until recordResponseTime succeeds.
     */
    private LocalSegmentContext endSegment;

    private enum TransactionState {
        INIT, OPEN, CLOSED, COMPLETED
    }

    /**
     * Holds the ordinal of a TransactionState, and every check compares ordinals.
     */
    private IAgentAtomicInteger state = new AgentAtomicIntegerImpl(EnumHelper.getOrdinal(TransactionState.INIT));

    /**
     * Guards the pending count, the completed list, the INIT/OPEN/CLOSED transitions and snapshot
     * cluster creation.
     */
    private final Object SEGMENTS_LOCK = new Object();
    private volatile boolean aborted;
    private volatile String abortReason;
    private volatile SnapshotCluster snapshotCluster;

    /**
     * Minimum gap per business transaction id between tracer allocations when only debug logging
     * is enabled.
     */
    private static final long TXN_TRACER_MIN_INTERVAL = 60 * 1000;   // 1 minute

    ServerTransaction(ServerTransactionReporter reporter, AgentBusinessTransaction abt,
                      SegmentCountTracker segmentCountTracker) {
        this.reporter = reporter;
        businessTransaction = abt;
        this.segmentCountTracker = segmentCountTracker;
        serviceEndpoint = null;
        transactionError = null;
        numberOfPendingTasks = 0;
        state.set(EnumHelper.getOrdinal(TransactionState.INIT));

        // May be null, in which case track and diagnose do no tracing.
        txnTracer = allocateTxnTracer(abt.getId());
    }

    /**
     * To be called as the first step after creating this object
     * Binds the origin segment to the ServerTransaction and increments
     * the number of pending tasks.
     */
    void bindOriginSegment(LocalSegmentContext segment) {
        // Holding the lock makes the INIT check and the move to OPEN one step, so a second bind
        // fails.
        synchronized (SEGMENTS_LOCK) {
            if (state.get() != EnumHelper.getOrdinal(TransactionState.INIT)) {
                throw new IllegalStateException("Binding originating segment to an old ServerTransaction object");
            }

            // The origin counts as one pending task, so the count becomes 1 here.
            numberOfPendingTasks++;
            this.firstSegment = segment;
            state.set(EnumHelper.getOrdinal(TransactionState.OPEN));
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Bound initial segment to " + toString());
        }
    }

    /**
     * Accounts for a new segment that is going to be created and tracked under this ServerTransaction.
     * Increments the number of pending tasks by 1. Must be called from the initiating (current thread).
     * Caller needs to keep track of the association between the future segment and this ServerTransaction.
     */
    void incrementAsyncTasksCount() {
        final int pendingCount;
        synchronized (SEGMENTS_LOCK) {
            // Throws before bindOriginSegment has run and after the last task has ended.
            if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN)) {
                throw new IllegalStateException("Incrementing async task count for a completed transaction");
            }
            pendingCount = ++numberOfPendingTasks;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Incremented number of pending tasks to " + pendingCount + " for " + toString());
        }
    }

    /**
     * Indicates that an async segment associated with the original ServerTransaction object
     * has been terminated without being invoked. No segment object is created that needs to
     * be reported; just accounting for the async segment count.
     * Decrements the number of pending tasks by 1.
     */
    void decrementAsyncTasksCount() {
        // Passing null means nothing is added to completedSegments; only the pending count drops.
        oneTaskLess(null);
    }

    /**
     * Indicates that an async segment that has been launched has finished processing.
     * Decrements the number of pending tasks by 1.
     * @param segment Must be called from the invoked (other) thread
     */
    void onSegmentComplete(LocalSegmentContext segment) {
        // The flag is set before the count drops, so the timing code run on completion already
        // sees the origin as complete.
        if (segment == firstSegment) {
            this.isFirstSegmentComplete=true;
        }
        oneTaskLess(segment);
    }

    private void oneTaskLess(final LocalSegmentContext terminatingSegment) {
        boolean completingTransaction;
        synchronized (SEGMENTS_LOCK) {
            if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN)) {
                throw new IllegalStateException("Decrementing async task count for an inactive transaction");
            }
            if (terminatingSegment != null) {
                completedSegments.add(terminatingSegment);
                ++numberOfCompletedSegments;
            }
            // Example: an origin and two async tasks give a count of 3, and the third call brings
            // it to 0, which closes the transaction.
            completingTransaction = (--numberOfPendingTasks == 0);
            if (completingTransaction) {
                // Moving to CLOSED under the lock makes any later decrement throw, so only the
                // thread that reached zero runs the completion work below.
                state.set(EnumHelper.getOrdinal(TransactionState.CLOSED));
            }
        }
        if (completingTransaction) {
            // Timing is computed before reporting so the reporter sees final latencies.
            completeServerTransaction();
            report();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Decremented number of pending tasks to " + numberOfPendingTasks + " for " + toString());
            }
        }
    }

    private void completeServerTransaction() {
        calculateTransactionTiming();
        // COMPLETED is set only after timing, so the latency getters, which throw before then,
        // already see real values.
        state.set(EnumHelper.getOrdinal(TransactionState.COMPLETED));
        if (logger.isDebugEnabled()) {
            logger.debug("Completed " + toString());
        }
        // Must run after COMPLETED is set, because getBTLatency throws otherwise.
        propagateETELatencyToSnapshot(firstSegment);
        if (snapshotCluster != null) {
            snapshotCluster.unpin();
        }
    }

    private void propagateETELatencyToSnapshot(LocalSegmentContext segment) {
        // NO_TIMESTAMP here means the end-to-end latency could not be computed.
        int btTime = (int)getBTLatency();
        Snapshot snapshot = segment.getSnapshot();
        // Only a present snapshot of an async-response transaction with a known latency is updated
        if(snapshot!=null && isAsyncResponse && (btTime!=ServerTransaction.NO_TIMESTAMP)) {
            ThresholdCompareResult compareResult = reporter.checkETELatencyThreshold(segment, btTime);
            snapshot.setETELatencyTimeAndUserExperience(btTime, compareResult, segment);
            logger.debugParams("Set end-to-end BT latency for snapshot as {}ms with user experience {}",
                    btTime, compareResult);
        }
    }

    /**
     * Last tracer allocation time per business transaction id, shared by all instances and
     * synchronized on itself.
     */
    private static final HashMap<Long, Long> lastTracer = new HashMap<Long, Long>();

    /**
     * Do not bypass the customer settings to reduce minimum interval if the agent is in debug mode
     * @param btId
     * @return txntracer object
     */
    private TxnTracer allocateTxnTracer(Long btId) {
        if(TxnTracer.logger.isTraceEnabled()) {
            return new TxnTracer(this);  // tracer is on, give it
        } else if(TxnTracer.logger.isDebugEnabled()) {
            long now = ClockUtils.getCurrentTime();
            synchronized (lastTracer) {
                Long previous = lastTracer.get(btId);
                if(previous != null && (now - previous < TXN_TRACER_MIN_INTERVAL)) {
                    return null;
                }
                lastTracer.put(btId, new Long(now));
            }
            return new TxnTracer(this);
        } else {
            return null;
        }
    }

    /**
     * Call to the transaction tracer, if one is allocated.
     */
    void track(TxnTracer.Action operation, SegmentOriginInfo soi, LocalSegmentContext lsc) {
        if(txnTracer != null) {
            txnTracer.onTransition(operation, soi, lsc);
        }
    }

    boolean isOriginatingSegment(LocalSegmentContext lsc) {
        return (lsc == firstSegment);
    }

    /**
     * Marker for a time that has not been set; the time fields below start with it.
     */
    static final long NO_TIMESTAMP = -4242;
    private long startTime = NO_TIMESTAMP;
    private long responseTime = NO_TIMESTAMP;
    private long endTime = NO_TIMESTAMP;
    private long btE2eLatency = NO_TIMESTAMP;

    /**
     * Set only by declareAsyncResponse. It decides whether the response time comes from
     * recordResponseTime or from the origin segment's end.
     */
    private boolean isAsyncResponse;

    /**
     * Indicates that the response time of this transaction is to be recorded via recordResponseTime().
     */
    public void declareAsyncResponse() {
        if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN)) {
            throw new IllegalStateException("Declaring async response time for inactive transaction");
        }
        isAsyncResponse=true;
        logger.debugParams("Declaring async response for {}", this);
    }

    /**
     * Can be called by a critical segment to denote that the response has been served.
     * Current segment should be the critical segment that serves the response.
     * If called multiple times, only the first invocation will take effect.
     * The method declareAsyncResponse() must be called before this one.
     * @param currentTime Reference time to use as response time.
     */
    public void recordResponseTime(final LocalSegmentContext segmentContext, long currentTime) {
        if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN)) {
            throw new IllegalStateException("Recording response time for inactive transaction");
        }
        // Only the first recording counts, and later calls just log how long ago it was.
        if(responseTime != NO_TIMESTAMP) {
            rateLimitLogger.info("Transaction response for " + this + " was already marked as sent "
                + (currentTime - responseTime) + "ms ago");
            return;
        }
        if(isAsyncResponse) {
            this.endSegment = segmentContext;
            this.responseTime = currentTime;
            // Overwrites the origin's total time only if the origin has already completed.
            updateFirstSegmentTime(responseTime);
            logger.debugParams("Recording RT for {}", this);
        } else {
            rateLimitLogger.info("Attempting to record response time for non-asynchronous transaction " + this);
        }
    }

    private void updateFirstSegmentTime(long responseTimestamp) {
        if(isFirstSegmentComplete) {
            // Example: origin start 1000 and response 1450 give a total time of 450.
            int elapsed = (int)(responseTimestamp - firstSegment.getStartTime());
            firstSegment.setTotalTime(elapsed);
            firstSegment.getDataHandler().evaluateUserExperience(firstSegment, elapsed);
        }
    }

    /**
     * The transaction spans the earliest start to the latest end over the origin and completed
     * segments. Example: origin 1000–1200 and async 1100–1500 give start 1000 and end 1500.
     * Without an async response, the response is 1200, so getResponseTime is 200 and getLatency is
     * 500.
     */
    private void calculateTransactionTiming() {
        long transactionBegin = firstSegment.getStartTime();
        long transactionEnd = transactionBegin + firstSegment.getTotalTime();
        for(LocalSegmentContext segment: completedSegments) {
            long segmentBegin = segment.getStartTime();
            long segmentEnd = segmentBegin + segment.getTotalTime();
            if(transactionBegin > segmentBegin) {
                transactionBegin = segmentBegin;
            }
            if(transactionEnd < segmentEnd) {
                transactionEnd = segmentEnd;
            }
        }
        startTime = transactionBegin;
        endTime = transactionEnd;
        calculateETETimeForBT();
        // Only filled in when recordResponseTime did not set it.
        if (responseTime == NO_TIMESTAMP) {
            if (isAsyncResponse) {
                 // If a response was declared async but never recorded, the transaction end is
                 // used as the response time.
                 responseTime = endTime;
                 updateFirstSegmentTime(responseTime);
            } else {
                 // Normal - non-async - case
                 responseTime = firstSegment.getStartTime() + firstSegment.getTotalTime();
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Response Time " + (responseTime - startTime) + "ms for completing transaction");
        }
    }

    private void calculateETETimeForBT() {
        try {
            String adjustedBeginTime = firstSegment.getSkewAdjustedBeginTimestamp();
            // A begin time that cannot be parsed leaves btE2eLatency at NO_TIMESTAMP.
            long adjustedBeginTimestamp = Long.parseLong(adjustedBeginTime);
            long adjustedEndTimestamp;
            adjustedEndTimestamp = reporter.timestampAdjustedForSkew(endTime);
            btE2eLatency = adjustedEndTimestamp - adjustedBeginTimestamp;
        } catch (NumberFormatException nfe) {
            rateLimitLogger.info("NumberFormatException [" + nfe.getMessage() +
                "], cannot calculate end-to-end BT time for " +
                this.toString());
        }
    }

    long timeElapsedUntil(long timestamp) {
        // Returns NO_TIMESTAMP when there is no origin segment or its start time is not positive.
        if (firstSegment != null && firstSegment.getStartTime() > 0) {
            return timestamp - firstSegment.getStartTime();
        } else {
            return NO_TIMESTAMP;
        }
    }

    public void associateServiceEndpoint(ServiceEndPointADD sep) {
        if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN)) {
            throw new IllegalStateException("Attempting to associate SEP to inactive transaction");
        }
        // The first association is kept; later ones are logged as errors and ignored.
        if (this.serviceEndpoint != null) {
            logger.error("Duplicate SEP association for a ServerTransaction");
        } else {
            this.serviceEndpoint = sep;
        }
    }

    SnapshotCluster provideSnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler) {
        // The volatile field is checked again under the lock, so only one cluster is created. It
        // is created only while OPEN; otherwise null is returned unless a cluster already exists.
        if(snapshotCluster == null) {
            synchronized (SEGMENTS_LOCK) {
                if(snapshotCluster == null && state.get() == EnumHelper.getOrdinal(TransactionState.OPEN)) {
                    snapshotCluster = new SnapshotCluster(snapshotPolicyHandler, firstSegment);
                }
            }
        }
        return snapshotCluster;
    }

    /**
     * This needs to be a non-authoritative best-effort estimate. Concurrent requests may still exceed the
     * limits even if this method returned true.
     */
    public boolean hasRoomForFutureSegmentAnnouncements() {
        // Adds pending tasks, completed segments and one more while the origin is running.
        // Example: a running origin with two announced async tasks gives 3 + 0 + 1 = 4.
        final int nSegments = numberOfPendingTasks + numberOfCompletedSegments +
                (isFirstSegmentComplete? 0: 1);
        return segmentCountTracker.hasRoomForAnnouncements(nSegments);
    }

    boolean obtainPermitForNewSegment() {
        return segmentCountTracker.obtainPermitForNewSegment();
    }

    void returnPermitForNewSegment() {
        segmentCountTracker.returnPermitForNewSegment();
    }

    /**
     * The first error seen becomes the transaction error, and every error goes to its segment's
     * error handler. An accepted error from a non-origin segment is also passed to the origin:
     * always with ENABLED, with PARTIAL_DISABLE only while the response is pending or when the
     * segment served the response, and never with other values.
     */
    boolean acceptError(final TransactionSnapshotProperty.Config3WayValue howToReport, LocalSegmentContext lsc,
            IErrorObject error) {
        if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN)) {
            throw new IllegalStateException("Transaction error occurring for inactive transaction");
        }
        if(transactionError == null) {
            transactionError = error;
        }
        boolean accepted = reportErrorToSegmentHandler(lsc, error);
        if (accepted && lsc != firstSegment) {
            boolean propagate = ((howToReport == TransactionSnapshotProperty.Config3WayValue.ENABLED) ||
                ((howToReport == TransactionSnapshotProperty.Config3WayValue.PARTIAL_DISABLE)
                    && (isResponsePending() || (lsc == endSegment))));
            if (propagate) {
                IErrorObject topLevelError = reporter.prepareErrorForAsyncReporting(error);
                if (topLevelError != null) {
                    reportErrorToSegmentHandler(firstSegment, topLevelError);
                    // A propagated error marks the whole request's user experience as ERROR.
                    firstSegment.setRequestExperience(RequestUserExperience.ERROR);
                }
                else {
                    logger.debugParams("The error object type {} cannot be recognized." +
                        "Error is not propagated to Transaction",
                        ReflectionUtility.getClassName(error.getClass()));
                }
            }
        }
        return accepted;
    }

    private boolean reportErrorToSegmentHandler(LocalSegmentContext segment, IErrorObject error) {
        return segment.getDataHandler().getErrorHandler().reportError(error);
    }

    private boolean isResponsePending() {
        // With an async response, the response is pending until some segment records it; otherwise
        // it is pending until the origin completes.
        return isAsyncResponse ? (endSegment==null) :
                !isFirstSegmentComplete;
    }

    void abort(String reason) {
        // Abort only takes effect while OPEN and only once. It sets flags and runs diagnostics but
        // does not change the state or the counts.
        if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN) || aborted) {
            logger.debugParams("Ineffective abort attempt for {}, with reason {}", this, reason);
            return;
        }
        logger.info("Aborting " + this + "; reason " + reason);
        aborted = true;
        abortReason = reason;
        diagnose();
    }

    void diagnose() {
        if(txnTracer != null) {
            txnTracer.diagnose();
        } else {
            logger.debugParams("Transaction tracing has been inactive for transaction {}", this);
        }
    }

    private void report() {
        if (reporter != null) {
            // The reporter gets a copy, not the live list.
            final ArrayList<LocalSegmentContext> segments = new ArrayList<LocalSegmentContext>(completedSegments);
            reporter.reportTransaction(this, segments);
        }
    }

    String getSkewAdjustedBeginTimestamp() {
        return firstSegment.getSkewAdjustedBeginTimestamp();
    }

    ServiceEndPointADD getServiceEndpoint() {
        return serviceEndpoint;
    }

    IErrorObject getError() {
        return transactionError;
    }

    boolean isStalled() {
        return firstSegment.isStalledRequest();
    }

    boolean isAborted() {
        return aborted;
    }

    String getStallEventMsg() {
        return firstSegment.getStallEventMsg();
    }

    List<ComponentLink> getCallerChain() {
        return firstSegment.getCallerComponentList();
    }

    long getStartTime() {
        return startTime;
    }

    long getLatency() {
        // Like the other latency getters, this is valid only after completion, when timing has
        // been computed.
        if (!isCompleted()) {
            throw new IllegalStateException("No latency for incomplete transaction");
        }
        return endTime - startTime;
    }

    long getBTLatency() {
        if (!isCompleted()) {
            throw new IllegalStateException("No BT latency for incomplete transaction");
        }
        return btE2eLatency;
    }

    long getResponseTime() {
        if (!isCompleted()) {
            throw new IllegalStateException("No response time for incomplete transaction");
        }
        return responseTime - startTime;
    }

    public AgentBusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    public boolean isCompleted() {
        return state.get() == EnumHelper.getOrdinal(TransactionState.COMPLETED);
    }

    @Override
    public String toString() {
        final String btString = businessTransaction.toString();
        String prefix;
        if (isAborted()) {
            prefix = "Aborted(" + abortReason + ") ";
        } else {
            prefix = "";
        }
        if (isAsyncResponse) {
            prefix = prefix + "(async) ";
        }
        if (getError() != null) {
            prefix = prefix + "(error) ";
        }
        if (isCompleted()) {
            long response = getResponseTime();
            long latency = getLatency();
            // Example: a response of 200 with a latency of 500 prints "response 200ms, latency
            // 500ms"; equal values print only the latency.
            String resp = response == latency ? "" : "response " + response + "ms, ";
            return prefix + "ServerTransaction@" + hashCode() + ": " + numberOfCompletedSegments + " segment(s), " +
                                                 resp + "latency " + getLatency() + "ms, " + btString;
        } else {
            final int pending = numberOfPendingTasks;
            // For an unfinished transaction, "responded to" appears once a response time has been
            // recorded.
            String resp = responseTime == NO_TIMESTAMP ? "" : "responded to, ";
            return prefix + "ServerTransaction@" + hashCode() + ": " + resp + numberOfCompletedSegments
                   + " segment(s) completed " + (isFirstSegmentComplete ? "(incl. orig.)" : "")
                   + ", " + pending + " pending, " + btString;
        }
    }

}
