package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Method sets and getter chains of the Akka HTTP client rules (akka-http 10.1, Scala 2.11).
 */
public final class AkkaHttpRuleApplierConstants {

    /**
     * The stream callbacks of a host connection pool slot through which a response, the end of
     * the connection, or its failure arrives.
     */
    public static final Set<String> AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("onPush", "onUpstreamFinish", "onUpstreamFailure")));

    /**
     * From a PoolSlot$SlotProcessor$$anon$1$$anon$N handler to the HttpRequest in flight: the
     * enclosing slot logic, its queue of in-flight request contexts, the oldest one, its request.
     */
    public static final String[] REQUEST_GETTER_LIST = new String[]{
            "$outer",
            "akka$http$impl$engine$client$PoolSlot$SlotProcessor$$anon$$inflightRequests",
            "peek",
            "request"};

    /**
     * From a NewHostConnectionPool SlotConnection to the HttpRequest in flight: its slot, the
     * slot's state, the state's ongoing request context, its request.
     */
    public static final String[] REQUEST_GETTER_LIST_AKKA25 = new String[]{
            "_slot",
            "state",
            "ongoingRequest",
            "request"};

    private AkkaHttpRuleApplierConstants() {
    }
}
