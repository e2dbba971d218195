package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import javax.inject.Inject;

/**
 * On the connection pool slot callbacks (NewHostConnectionPool layout): ends the async exit call of the slot's
 * request when the response, the end of the connection or its failure arrives.
 */
public class AsyncAkka25HttpExitEndInterceptor extends AsyncAkkaHttpExitEndInterceptor {

    @Inject
    public AsyncAkka25HttpExitEndInterceptor() {
        super(AkkaHttpRuleApplierConstants.REQUEST_GETTER_LIST_AKKA25);
    }
}
