package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * Reaches Apache HttpClient request objects without compiling against HttpClient.
 */
public interface IApacheHTTPReflector {

    /**
     * Sets a header on the request, replacing any header of the same name.
     */
    void setHeader(Object request, String name, String value) throws ReflectionException;
}
