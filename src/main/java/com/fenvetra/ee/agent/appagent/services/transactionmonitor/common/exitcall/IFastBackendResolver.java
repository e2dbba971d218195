package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Names the backend that an exit call goes to.
 */
public interface IFastBackendResolver {

    /**
     * The backend's identity (e.g. "host:port"), or null when it cannot be told.
     */
    String resolveBackend(CurrentExitCall exitCall);
}
