/*
 * Does nothing on entry; all work happens after the intercepted complete returns, when the
 * returned future is read through AkkaHttpResponseReflector and its status is passed to the shared
 * HTTPErrorCodeReporter. Every report started here is closed in a finally block, so no report
 * stays open past this call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

/**
 * On RequestContextImpl.complete: hands the response status to the HTTP error code reporter (the
 * request's path as its URL when HTTPInfo has none), when the response is known as complete returns
 * (e.g. complete(500)).
 */
public class AkkaHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR     = "AkkaHttpErrorCodeInterceptor";
    private static final String NAME            = "com.fenvetra.scala" + "." + INTERCEPTOR;
    private static final String DESC            = "entry.scala.akka.http" + "." + INTERCEPTOR;

    private final HTTPErrorCodeReporter errorCodeReporter;
    private final AkkaHttpResponseReflector reflector;

    @Inject
    public AkkaHttpErrorCodeInterceptor(HTTPErrorCodeReporter errorCodeReporter, AkkaHttpResponseReflector reflector) {
        this.errorCodeReporter = errorCodeReporter;
        this.reflector = reflector;
    }

    @Override
    protected Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // getStatus returns -1 unless the getter chain yields an Integer, so a future that is
        // still pending or failed (no completed value) is skipped by the check below rather than
        // reported.
        Object result = reflector.getCompletedValue(returnValue);
        int status = reflector.getStatus(result);
        // A negative status or a thrown exception means there is no completed response to report;
        // the request path is only read after this check passes.
        if (status < 0 || thrownException != null) {
            return;
        }
        // The path is computed before the call so the lambda only captures a String. The lambda
        // ignores both of its arguments and always returns this path, which may be null when the
        // context yields no request or URI.
        String path = reflector.getPath(ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "request"));
        try {
            errorCodeReporter.reportHTTPErrorCode(status, result, (log, response) -> path);
        } finally {
            // Runs even when reporting throws, so each call that reaches reportHTTPErrorCode is
            // followed by closeErrorReport.
            errorCodeReporter.closeErrorReport();
        }
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
