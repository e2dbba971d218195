/*
 * The running transaction as interceptors see it: request data store, GUID, BT, an error-code
 * flag, error reporting and exit call recording. In this code the servlet interceptor reads the BT
 * name and the MongoDB base reads the data store.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public interface ICurrentTransactionContext {

    IRequestDataStore getRequestDataStore();

    String getRequestGUID();

    AgentBusinessTransaction getBusinessTransaction();

    boolean isErrorCodeSet();

    void setErrorCodeSet(boolean errorCodeSet);

    boolean reportError(IErrorObject error);

    void addExitCall(CurrentExitCall exitCall, SnapshotExitCall detail, long timeTakenMillis);
}
