/*
 * Builds the HttpClient 4 rule set. One rule routes CloseableHttpClient's execute methods to
 * ApacheHTTP4ClientDecorator. The other routes DefaultRequestDirector's three-argument execute to
 * ApacheHTTP4RequestDirectorDecorator. A new set is made on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Apache HttpClient 4 exit calls: every CloseableHttpClient.execute form (the outermost one of a
 * call is tracked) and, for the deprecated clients, DefaultRequestDirector.execute(HttpHost,
 * HttpRequest, HttpContext).
 */
public class ApacheHttpClient4Rules implements IRules {

    @Override
    public RuleSet getRuleSet() {
        // A HashSet holds the rules, so their order carries no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // Matching by method name alone covers every execute overload, whatever its parameters.
        rules.add(new TransformationRule(new MatchClassNameFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.http.impl.client.CloseableHttpClient"),
                Collections.singleton("execute")), ApacheHTTP4ClientDecorator.class));
        // Here the exact parameter types must match, so the other execute overloads of
        // DefaultRequestDirector are not instrumented.
        rules.add(new TransformationRule(new MatchClassNameFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.http.impl.client.DefaultRequestDirector"),
                new MethodInfo("execute", new String[]{"org.apache.http.HttpHost", "org.apache.http.HttpRequest",
                        "org.apache.http.protocol.HttpContext"})), ApacheHTTP4RequestDirectorDecorator.class));
        return new RuleSet("Apache HttpClient 4", rules);
    }
}
