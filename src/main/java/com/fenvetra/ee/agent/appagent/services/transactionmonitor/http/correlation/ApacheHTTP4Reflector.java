/*
 * Sets a header on an HttpClient 4 request by reflectively calling its setHeader(String, String)
 * method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * {@link IApacheHTTPReflector} for HttpClient 4, where every request is an
 * org.apache.http.HttpMessage.
 */
public class ApacheHTTP4Reflector implements IApacheHTTPReflector {

    private static final String[] SET_HEADER_ARG_TYPES = new String[]{"java.lang.String", "java.lang.String"};

    private final IADLogger logger;

    public ApacheHTTP4Reflector(IADLogger logger) {
        this.logger = logger;
    }

    @Override
    public void setHeader(Object request, String name, String value) throws ReflectionException {
        // A ReflectionException from the call goes to the caller, and nothing is logged in that
        // case.
        ReflectionUtility.invokeMethod(request, "setHeader", SET_HEADER_ARG_TYPES, new Object[]{name, value});
        // The guard skips building the message when debug is off. Only the header name is logged,
        // not its value.
        if (logger.isDebugEnabled()) {
            logger.debug("Apache HTTP Client: set header [" + name + "] on " + request.getClass().getName());
        }
    }
}
