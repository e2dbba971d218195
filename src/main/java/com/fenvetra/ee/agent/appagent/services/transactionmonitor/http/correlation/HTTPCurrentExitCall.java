/*
 * An exit call that also records the HTTPHost it targets, which HTTPBackendResolver reads to name
 * the backend as host:port.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * An HTTP exit call and the host it goes to.
 */
public class HTTPCurrentExitCall extends CurrentExitCall {

    private final HTTPHost httpHost;

    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor exitPoint, HTTPHost httpHost) {
        super(exitPoint);
        // The host may be null, and the resolver then gives no backend.
        this.httpHost = httpHost;
    }

    public HTTPHost getHttpHost() {
        return httpHost;
    }
}
