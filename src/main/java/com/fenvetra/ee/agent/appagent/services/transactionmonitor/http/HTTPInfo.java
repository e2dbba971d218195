package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * The URI of the HTTP request that the current thread is serving, as the servlet entry sets it.
 */
public class HTTPInfo {

    private static final ThreadLocal<String> requestURI = new ThreadLocal<String>();

    private HTTPInfo() {
    }

    public static String getRequestURI() {
        return requestURI.get();
    }

    /**
     * A null URI clears the value for this thread.
     */
    public static void setRequestURI(String uri) {
        if (uri == null) {
            requestURI.remove();
        } else {
            requestURI.set(uri);
        }
    }
}
