package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransactionReporter.json;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The part of a {@link ServerTransaction} that runs on one thread.
 */
public class LocalSegmentContext implements ICurrentTransactionContext {

    private static final IADLogger logger = ADLoggerFactory.getLogger(LocalSegmentContext.class.getName());
    private static final int MAX_ERRORS = 20;
    private static final int MAX_EXIT_CALLS = 100;

    public static class DataHandler {

        private final ErrorHandler errorHandler = new ErrorHandler();

        // An error stays an error; a stall keeps its message.
        public void evaluateUserExperience(LocalSegmentContext segment, int elapsedMillis) {
            ThresholdCompareResult result = segment.compareWithThresholds(elapsedMillis);
            RequestUserExperience experience = result.toUserExperience();
            if (experience == RequestUserExperience.STALL) {
                segment.stallEventMsg = result.getMessage();
            }
            if (segment.requestExperience != RequestUserExperience.ERROR) {
                segment.requestExperience = experience;
            }
        }

        public ErrorHandler getErrorHandler() {
            return errorHandler;
        }
    }

    public static class ErrorHandler {

        private final List<IErrorObject> errors = new CopyOnWriteArrayList<IErrorObject>();

        public boolean reportError(IErrorObject error) {
            if (error == null || errors.size() >= MAX_ERRORS) {
                return false;
            }
            errors.add(error);
            return true;
        }

        public List<IErrorObject> getErrors() {
            return errors;
        }
    }

    private static final class OriginInfo implements SegmentOriginInfo {
        private final LocalSegmentContext parent;
        private final int announcingId;
        private final Object correlationInfo;
        private volatile boolean multipleUse;

        OriginInfo(LocalSegmentContext parent, int announcingId, Object correlationInfo) {
            this.parent = parent;
            this.announcingId = announcingId;
            this.correlationInfo = correlationInfo;
        }

        public ServerTransaction txn() {
            return parent.txn();
        }

        public LocalSegmentContext parent() {
            return parent;
        }

        public int getAnnouncingId() {
            return announcingId;
        }

        public Object getCorrelationInfo() {
            return correlationInfo;
        }

        public void markForMultipleUse() {
            multipleUse = true;
        }

        @Override
        public String toString() {
            return "SegmentOriginInfo[" + announcingId + (multipleUse ? ", cloned" : "") + ", " + parent + "]";
        }
    }

    private final ServerTransaction txn;
    private final AgentBusinessTransaction businessTransaction;
    private final Thread thread;
    private final ITransactionMonitor txMonitor;
    private final long startTime;
    private volatile String requestGUID;
    // From the calling tier; none for a new request.
    private volatile String incomingBeginTimestamp;
    private volatile List<ComponentLink> callerChain = Collections.emptyList();
    private volatile int totalTime;
    private final DataHandler dataHandler = new DataHandler();
    private final IRequestDataStore requestDataStore = new CurrentTransactionContext.RequestDataStore();
    private final List<String> exitCalls = new CopyOnWriteArrayList<String>();
    private final AtomicBoolean terminated = new AtomicBoolean();
    private volatile boolean errorCodeSet;
    private volatile RequestUserExperience requestExperience = RequestUserExperience.NORMAL;
    private volatile String stallEventMsg;
    private volatile Snapshot snapshot;

    public LocalSegmentContext(ServerTransaction txn) {
        this(txn, Thread.currentThread(), null, null);
    }

    public LocalSegmentContext(ServerTransaction txn, Thread thread, ITransactionMonitor txMonitor,
                               IAgentProperties propertyContainer) {
        this.txn = txn;
        this.businessTransaction = txn.getBusinessTransaction();
        this.thread = thread;
        this.txMonitor = txMonitor;
        this.requestGUID = UUID.randomUUID().toString();
        this.startTime = ClockUtils.getCurrentTime();
        txn.bindOriginSegment(this);
    }

    // A later segment, on the calling thread.
    public LocalSegmentContext(LocalSegmentContext parent, AgentBusinessTransaction abt) {
        this.txn = parent.txn();
        this.businessTransaction = abt;
        this.thread = Thread.currentThread();
        this.txMonitor = parent.txMonitor;
        this.requestGUID = parent.getRequestGUID();
        this.incomingBeginTimestamp = parent.incomingBeginTimestamp;
        this.callerChain = parent.callerChain;
        this.startTime = ClockUtils.getCurrentTime();
    }

    public void continueFromCaller(String guid, String beginTimestamp, List<ComponentLink> chain) {
        if (guid != null) {
            requestGUID = guid;
        }
        incomingBeginTimestamp = beginTimestamp;
        if (chain != null) {
            callerChain = Collections.unmodifiableList(chain);
        }
    }

    public SegmentOriginInfo createOriginInfo(int announcingId, Object correlationInfo) {
        return new OriginInfo(this, announcingId, correlationInfo);
    }

    public void end(SnapshotPolicyHandler policy) {
        totalTime = (int) (ClockUtils.getCurrentTime() - startTime);
        dataHandler.evaluateUserExperience(this, totalTime);
        if (policy != null && policy.shouldTakeSnapshot(this)) {
            SnapshotCluster cluster = txn.provideSnapshotCluster(policy);
            if (cluster != null) {
                snapshot = new Snapshot(this);
                cluster.add(snapshot);
            }
        }
    }

    ThresholdCompareResult compareWithThresholds(int elapsedMillis) {
        ITransactionMonitor monitor = txMonitor != null ? txMonitor : TransactionMonitoringService.getTransactionMonitor();
        if (monitor == null) {
            return new ThresholdCompareResult(ThresholdCompareResult.Result.NORMAL, null);
        }
        return monitor.compareWithThresholds(businessTransaction, elapsedMillis);
    }

    public ServerTransaction txn() {
        return txn;
    }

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

    public RequestUserExperience getRequestExperience() {
        return requestExperience;
    }

    public void setRequestExperience(RequestUserExperience requestExperience) {
        this.requestExperience = requestExperience;
    }

    public String getSkewAdjustedBeginTimestamp() {
        String incoming = incomingBeginTimestamp;
        return incoming != null ? incoming : String.valueOf(ServerTransactionReporter.adjustForSkew(startTime));
    }

    public boolean isStalledRequest() {
        return stallEventMsg != null;
    }

    public String getStallEventMsg() {
        return stallEventMsg;
    }

    public List<ComponentLink> getCallerComponentList() {
        return callerChain;
    }

    @Override
    public AgentBusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    @Override
    public IRequestDataStore getRequestDataStore() {
        return requestDataStore;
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
    public boolean reportError(IErrorObject error) {
        try {
            boolean accepted = txn.acceptError(TransactionSnapshotProperty.Config3WayValue.ENABLED, this, error);
            if (accepted) {
                requestExperience = RequestUserExperience.ERROR;
            }
            return accepted;
        } catch (IllegalStateException e) {
            logger.debug("Error " + error + " after the end of " + txn);
            return false;
        }
    }

    @Override
    public void addExitCall(CurrentExitCall exitCall, SnapshotExitCall detail, long timeTakenMillis) {
        if (exitCalls.size() < MAX_EXIT_CALLS) {
            exitCalls.add("{\"call\":" + json(exitCall) + ",\"detail\":" + json(detail == null ? null : detail.getDetailString())
                    + ",\"timeMs\":" + timeTakenMillis + "}");
        }
    }

    public String toJson() {
        return "{\"guid\":" + json(requestGUID) + ",\"bt\":" + json(businessTransaction.getName())
                + ",\"thread\":" + json(thread == null ? null : thread.getName()) + ",\"startTime\":" + startTime
                + ",\"totalTimeMs\":" + totalTime + ",\"userExperience\":" + json(requestExperience)
                + ",\"errors\":" + ServerTransactionReporter.jsonList(dataHandler.getErrorHandler().getErrors())
                + ",\"exitCalls\":[" + String.join(",", exitCalls) + "]}";
    }

    @Override
    public String toString() {
        return "LocalSegmentContext@" + System.identityHashCode(this) + "[" + requestGUID + " on "
                + (thread == null ? null : thread.getName()) + ", " + businessTransaction + "]";
    }
}
