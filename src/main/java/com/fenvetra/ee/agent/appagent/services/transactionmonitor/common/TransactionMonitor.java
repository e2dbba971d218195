package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps each thread's BT context and current transaction, and the transaction monitoring settings
 * that interceptors read.
 */
@Singleton
public class TransactionMonitor implements ITransactionMonitor {

    @Inject
    public TransactionMonitor() {
    }

    /**
     * The BT context of the calling thread.
     */
    public IBTContext getBTContext() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    /**
     * The transaction running on the calling thread, or null.
     */
    public ICurrentTransactionContext getCurrentTransaction() {
        return getBTContext().getCurrentTransaction();
    }

    public boolean isEnableDefaultHTTPErrorCode() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    public boolean isCaptureErrorURLs() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    /**
     * The end-user monitoring context of the calling thread's request.
     */
    public IEndUserDataContext getEUMContext() {
        throw new UnsupportedOperationException("End-user monitoring: JSP header and footer injection, the EUM filter, Weblogic filter registration");
    }

    /**
     * Links the correlation info of the calling thread's transaction to the given object, so the
     * thread that later runs it can continue the transaction.
     */
    public void trackObjectAcrossThreadsCorrelationInfo(Object trackedObject, Object correlationInfo) {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }

    @Override
    public int getMaxInProcessCorrelation() {
        throw new UnsupportedOperationException("Business transactions: servlet entry, transaction monitor, segments, transaction reports, snapshots, stalls");
    }
}
