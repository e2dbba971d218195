package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import java.util.UUID;

/**
 * A transaction on one thread without segment bookkeeping (the legacy path).
 */
public class CurrentTransactionContext implements ICurrentTransactionContext {

    private final AgentBusinessTransaction businessTransaction;
    private final Thread thread;
    private final ITransactionMonitor txMonitor;
    private final IAgentProperties propertyContainer;
    private final String requestGUID = UUID.randomUUID().toString();
    private volatile boolean errorCodeSet;

    public CurrentTransactionContext(AgentBusinessTransaction abt) {
        this(abt, Thread.currentThread(), null, null);
    }

    public CurrentTransactionContext(AgentBusinessTransaction abt, Thread thread, ITransactionMonitor txMonitor,
                                     IAgentProperties propertyContainer) {
        this.businessTransaction = abt;
        this.thread = thread;
        this.txMonitor = txMonitor;
        this.propertyContainer = propertyContainer;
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
        return "CurrentTransactionContext[" + requestGUID + " on " + (thread == null ? null : thread.getName())
                + ", " + businessTransaction + "]";
    }
}
