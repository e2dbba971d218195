package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads Akka HTTP requests, responses and futures for the interceptors, without compiling against Akka.
 */
@Singleton
public class AkkaHttpResponseReflector {

    static final String ROUTE_RESULT_COMPLETE = "akka.http.scaladsl.server.RouteResult$Complete";

    @Inject
    public AkkaHttpResponseReflector() {
    }

    public String getPath(Object request) {
        Object path = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "uri.path");
        return path == null ? null : path.toString();
    }

    public String getHeader(Object request, String name) {
        try {
            Optional<?> header = (Optional<?>) ReflectionUtility.invokeMethod(request, "getHeader",
                    new Class[]{String.class}, new Object[]{name});
            return header.isPresent() ? (String) ReflectionUtility.invokeMethod(header.get(), "value") : null;
        } catch (ReflectionException | RuntimeException e) {
            return null;
        }
    }

    // The status of a RouteResult.Complete's response; -1 when unknown.
    public int getStatus(Object routeResult) {
        Object status = ReflectionUtility.invokeSimpleGetterRecursiveWithString(routeResult, "response.status.intValue");
        return status instanceof Integer ? (Integer) status : -1;
    }

    // The value of a scala Future that has completed successfully, else null.
    public Object getCompletedValue(Object future) {
        return ReflectionUtility.invokeSimpleGetterRecursiveWithString(future, "value.get.get");
    }
}
