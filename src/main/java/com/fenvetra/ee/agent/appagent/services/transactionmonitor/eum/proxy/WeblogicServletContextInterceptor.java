/*
 * Hooks the start of a Weblogic web application context and, before start runs, hands that context
 * to EUMWeblogicAddFilter.addWeblogicFilter. It keeps no state and does nothing when the call
 * returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.proxy;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

public class WeblogicServletContextInterceptor extends AFastTrackedMethodInterceptor {

    @Override
    protected Object onMethodBeginTracked(Object servletContext, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        EUMWeblogicAddFilter.addWeblogicFilter(servletContext);
        // The null state goes to onMethodEndTracked, which ignores it.
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.eum.WeblogicServletContextInterceptor";
    }

    @Override
    public String getDescription() {
        return "eum.proxy.WeblogicServletContextInterceptor";
    }
}
