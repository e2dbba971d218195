package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads Akka HTTP responses for the completion interceptors, without compiling against Akka.
 */
@Singleton
public class AkkaHttpResponseReflector {

    @Inject
    public AkkaHttpResponseReflector() {
    }
}
