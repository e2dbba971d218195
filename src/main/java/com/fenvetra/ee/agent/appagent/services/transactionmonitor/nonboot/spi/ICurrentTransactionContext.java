package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * One running transaction (or segment of one) on a thread.
 */
public interface ICurrentTransactionContext {

    IRequestDataStore getRequestDataStore();

    String getRequestGUID();

    AgentBusinessTransaction getBusinessTransaction();

    /**
     * Whether an HTTP error code was already reported for this transaction.
     */
    boolean isErrorCodeSet();

    void setErrorCodeSet(boolean errorCodeSet);

    /**
     * Adds the error to this transaction's report; false when it is not taken.
     */
    boolean reportError(IErrorObject error);

    /**
     * Adds a finished exit call to this transaction's report.
     */
    void addExitCall(CurrentExitCall exitCall, SnapshotExitCall detail, long timeTakenMillis);
}
