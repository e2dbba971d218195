/*
 * Builds the Akka HTTP instrumentation rule set, where each rule pairs a class-and-method filter
 * with an interceptor class that is woven into matching methods. Server requests are caught at the
 * route's async handler. The request held by AkkaHttpIntrospector is stashed on Scala
 * CallbackRunnable objects as they are constructed, and their run method gets the retriever
 * interceptor. Response, completion and error-code interceptors sit where a route result is
 * produced. Outgoing client calls are marked at request rendering and closed in connection-pool
 * slot callbacks, and activity producer and consumer rules gather request data at the same client
 * points.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds new matcher, filter and rule objects on every getRuleSet call; only the method sets and
 * getter lists taken from AkkaHttpRuleApplierConstants are shared between calls.
 */
public class AkkaHttpRules implements IRules {

    public RuleSet getRuleSet() {
        // A HashSet keeps no insertion order, so nothing that consumes the returned set can rely
        // on the order in which rules are added below.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Exact name of the anonymous handler class; the next rule covers the lambda-compiled form
        // of the same handler.
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1");
        // Only match apply methods taking an akka.http.scaladsl.model.HttpRequest
        MethodInfo methodInfo = new MethodInfo("apply", new String[]{"akka.http.scaladsl.model.HttpRequest"});
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, AkkaHttpEntryStartInterceptor.class);
        rules.add(rule);

        // Lambda classes carry a generated suffix after this prefix, so only a prefix match can
        // find them, and their apply is matched by its Object parameter rather than HttpRequest.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, "akka.http.scaladsl.server.Route$$$Lambda");
        // Only match apply methods taking a java.lang.Object
        methodInfo = new MethodInfo("apply", new String[]{"java.lang.Object"});
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        rule = new TransformationRule(classNameFilter, AkkaHttpEntryStartInterceptor.class);
        rules.add(rule);

        // The constructor rule and the run rule on CallbackRunnable work as a pair: construction
        // ties the currently recorded request to the new runnable, and run gets the retriever
        // interceptor. Dropping either rule breaks that hand-off.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "scala.concurrent.impl.CallbackRunnable");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpStashInterceptor.class);
        rules.add(rule);

        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "scala.concurrent.impl.CallbackRunnable");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "run");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpRequestRetrieverInterceptor.class);
        rules.add(rule);

        // Response capture is attached to four places: the request context's complete, every
        // FastFuture lambda apply, and the apply of two nested anonymous functions inside the
        // async handler.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.server.RequestContextImpl");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "complete");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpResponseInterceptor.class);
        rules.add(rule);

        // The trailing $ in the prefix limits the match to generated lambda classes of FastFuture.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, "akka.http.scaladsl.util.FastFuture$$$Lambda$");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "apply");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpResponseInterceptor.class);
        rules.add(rule);

        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1$$anonfun$apply$1");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "apply");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpResponseInterceptor.class);
        rules.add(rule);

        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1$$anonfun$apply$2");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "apply");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpResponseInterceptor.class);
        rules.add(rule);


        // The single-node interceptor consumes the request still recorded by AkkaHttpIntrospector
        // when RouteResult$Complete is constructed, while completeWith on DefaultPromise gets the
        // multi-node variant.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.server.RouteResult$Complete");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpSingleNodeCompletionInterceptor.class);
        rules.add(rule);

        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "scala.concurrent.impl.Promise$DefaultPromise");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "completeWith");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AkkaHttpMultiNodeCompletionInterceptor.class);
        rules.add(rule);


        // One filter object on renderToSource is shared by this rule and the next, so the async
        // exit-start interceptor and the plain exit interceptor are both woven into the same
        // calls.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.impl.engine.rendering.HttpRequestRendererFactory");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "renderToSource");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        rule = new TransformationRule(classNameFilter, AsyncAkkaHttpExitStartInterceptor.class);
        rules.add(rule);

        rule = new TransformationRule(classNameFilter, AkkaHttpExitInterceptor.class);
        rules.add(rule);

        // CONTAINS matches whatever follows the trailing $anon$ in these nested anonymous callback
        // classes, and the methods to weave come from the shared pool-slot callback method set.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.CONTAINS, "akka.http.impl.engine.client.PoolSlot$SlotProcessor$$anon$1$$anon$");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        rule = new TransformationRule(classNameFilter, AsyncAkkaHttpExitEndInterceptor.class);
        rules.add(rule);

        // The newer host connection pool uses the same callback method set but a separate exit-end
        // interceptor.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.CONTAINS, "akka.http.impl.engine.client.pool.NewHostConnectionPool$HostConnectionPoolStage$$anon$2$SlotConnection");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        rule = new TransformationRule(classNameFilter, AsyncAkka25HttpExitEndInterceptor.class);
        rules.add(rule);

        // Producer activity on the client gateway is built from the name chain this, uri, path
        // with position 0. Producer contexts here pass false as the second flag, while the
        // consumer rules below pass true.
        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this", "uri", "path"}, 0);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.HttpExt");
        // Both the mangled name and the plain sharedGateway name are registered with identical
        // parameter types, so whichever name the loaded HttpExt declares gets matched.
        MethodInfo methodInfo1 = new MethodInfo("akka$http$scaladsl$HttpExt$$sharedGateway",
                new String[]{"akka.http.scaladsl.model.HttpRequest", "akka.http.scaladsl.settings.ConnectionPoolSettings", "akka.http.scaladsl.ConnectionContext", "akka.event.LoggingAdapter"});
        MatchClassNameFilter filter = new MatchClassNameFilter(classNameMatcher, methodInfo1);
        rule = new TransformationRule(filter, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, false, false, null));
        rules.add(rule);


        methodInvocationDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this", "uri", "path"}, 0);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.HttpExt");
        MethodInfo methodInfo2 = new MethodInfo("sharedGateway",
                new String[]{"akka.http.scaladsl.model.HttpRequest", "akka.http.scaladsl.settings.ConnectionPoolSettings", "akka.http.scaladsl.ConnectionContext", "akka.event.LoggingAdapter"});
        filter = new MatchClassNameFilter(classNameMatcher, methodInfo2);
        rule = new TransformationRule(filter, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, false, false, null));
        rules.add(rule);


        // renderToSource is instrumented as both consumer and producer: the consumer context
        // starts from request, uri, path, while the producer context below uses request alone.
        methodInvocationDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"request", "uri", "path"}, 0);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.impl.engine.rendering.HttpRequestRendererFactory");
        StringMatchBoot methodStringMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "renderToSource");
        filter = new MatchClassNameFilter(classNameMatcher, methodStringMatcher);
        rule = new TransformationRule(filter, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, true, false, null));
        rules.add(rule);

        methodInvocationDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"request"}, 0);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.impl.engine.rendering.HttpRequestRendererFactory");
        methodStringMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "renderToSource");
        filter = new MatchClassNameFilter(classNameMatcher, methodStringMatcher);
        rule = new TransformationRule(filter, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, false, false, null));
        rules.add(rule);


        // These consumer rules gather data through invoked getter lists instead of a positional
        // name chain, with a separate list for each pool implementation matched above.
        methodInvocationDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(AkkaHttpRuleApplierConstants.REQUEST_GETTER_LIST);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.CONTAINS, "akka.http.impl.engine.client.PoolSlot$SlotProcessor$$anon$1$$anon$");
        filter = new MatchClassNameFilter(classNameMatcher, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        rule = new TransformationRule(filter, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, true, false, null));
        rules.add(rule);

        methodInvocationDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(AkkaHttpRuleApplierConstants.REQUEST_GETTER_LIST_AKKA25);
        classNameMatcher = new StringMatchBoot(StringMatchBootType.CONTAINS, "akka.http.impl.engine.client.pool.NewHostConnectionPool$HostConnectionPoolStage$$anon$2$SlotConnection");
        filter = new MatchClassNameFilter(classNameMatcher, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        rule = new TransformationRule(filter, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(methodInvocationDataGathererConfig, true, false, null));
        rules.add(rule);

        // complete on RequestContextImpl already carries the response interceptor, and this second
        // rule adds error-code capture to the same method.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "akka.http.scaladsl.server.RequestContextImpl");
        methodStringMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "complete");
        filter = new MatchClassNameFilter(classNameMatcher, methodStringMatcher);
        rule = new TransformationRule(filter, AkkaHttpErrorCodeInterceptor.class);
        rules.add(rule);

        // All rules are returned together under one set name.
        return new RuleSet("Akka Http rules", rules);
    }
}
