package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

/**
 * Holds, per thread, the Akka HTTP request whose transaction is waiting to be carried to the next
 * callback or completed.
 */
public class AkkaHttpIntrospector {

    private static final ThreadLocal<Object> akkaRequest = new ThreadLocal<Object>();

    private AkkaHttpIntrospector() {
    }

    public static Object getAkkaRequest() {
        return akkaRequest.get();
    }

    public static void setAkkaRequest(Object request) {
        akkaRequest.set(request);
    }

    public static void cleanupAkkaRequest() {
        akkaRequest.remove();
    }
}
