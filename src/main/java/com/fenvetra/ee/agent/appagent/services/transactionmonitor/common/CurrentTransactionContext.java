/*
 * Models a legacy transaction that runs on one thread and has no segments. It holds a random
 * request GUID, the business transaction, a per-request key/value store and an error-code flag.
 * Error reports and exit calls are accepted but not kept: reportError returns false and
 * addExitCall does nothing. As a result, only the transaction's identity and its request data stay
 * available to callers. The one-argument constructor binds the calling thread, and the
 * four-argument one stores only the transaction and the thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A transaction without segments (the legacy path); nothing of it is reported.
 */
public class CurrentTransactionContext implements ICurrentTransactionContext {

    /**
     * Keeps values in a concurrent map keyed by metadata type. Storing null removes the key,
     * because ConcurrentHashMap rejects null values; a get after setting null therefore returns
     * null.
     */
    public static class RequestDataStore implements IRequestDataStore {
        private final Map<RequestDataStoreMetadataType, Object> values = new ConcurrentHashMap<>();

        @Override
        public void setRequestDataStoreMetadata(RequestDataStoreMetadataType type, Object value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
        }

        @Override
        public Object getRequestDataStoreMetadata(RequestDataStoreMetadataType type) {
            return values.get(type);
        }
    }

    private final AgentBusinessTransaction businessTransaction;
    private final Thread thread;
    /**
     * Each context draws its own random GUID when it is created, and toString shows it.
     */
    private final String requestGUID = UUID.randomUUID().toString();
    private final IRequestDataStore requestDataStore = new RequestDataStore();
    private volatile boolean errorCodeSet;

    public CurrentTransactionContext(AgentBusinessTransaction abt) {
        this(abt, Thread.currentThread(), null, null);
    }

    /**
     * txMonitor and propertyContainer are accepted but not stored; only abt and thread are kept.
     */
    public CurrentTransactionContext(AgentBusinessTransaction abt, Thread thread, ITransactionMonitor txMonitor,
                                     IAgentProperties propertyContainer) {
        this.businessTransaction = abt;
        this.thread = thread;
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
    public AgentBusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    @Override
    public boolean isErrorCodeSet() {
        return errorCodeSet;
    }

    @Override
    public void setErrorCodeSet(boolean errorCodeSet) {
        this.errorCodeSet = errorCodeSet;
    }

    /**
     * Returns false, and nothing about the error is recorded.
     */
    @Override
    public boolean reportError(IErrorObject error) {
        return false;
    }

    @Override
    public void addExitCall(CurrentExitCall exitCall, SnapshotExitCall detail, long timeTakenMillis) {
    }

    @Override
    public String toString() {
        // The thread may be null when the four-argument constructor was given null, hence the
        // check.
        return "CurrentTransactionContext[" + requestGUID + " on " + (thread == null ? null : thread.getName())
                + ", " + businessTransaction + "]";
    }
}
