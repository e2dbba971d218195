package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;

/**
 * Resolves an HTTP exit call to one backend per host and port.
 */
public class HTTPBackendResolver implements IFastBackendResolver {

    private static final HTTPBackendResolver INSTANCE = new HTTPBackendResolver();

    private HTTPBackendResolver() {
    }

    public static HTTPBackendResolver getInstance() {
        return INSTANCE;
    }

    /**
     * "host:port" of an {@link HTTPCurrentExitCall}; null when the host is unknown.
     */
    @Override
    public String resolveBackend(CurrentExitCall exitCall) {
        if (!(exitCall instanceof HTTPCurrentExitCall)) {
            return null;
        }
        HTTPHost httpHost = ((HTTPCurrentExitCall) exitCall).getHttpHost();
        if (httpHost == null || httpHost.getHost() == null) {
            return null;
        }
        return httpHost.getHost() + ":" + httpHost.getPort();
    }
}
