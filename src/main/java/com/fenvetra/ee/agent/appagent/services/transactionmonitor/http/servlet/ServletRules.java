/*
 * Supplies a RuleSet named "Servlet" with a single rule: the class whose name equals
 * javax.servlet.http.HttpServlet, method service with parameter types ServletRequest and
 * ServletResponse, handled by HttpServletEntryInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Collections;

/**
 * The servlet entry point: HttpServlet.service(ServletRequest, ServletResponse), which the container
 * calls for every servlet, JSPs included.
 */
public class ServletRules implements IRules {

    @Override
    public RuleSet getRuleSet() {
        // The parameter list picks the generic service overload, not service(HttpServletRequest,
        // HttpServletResponse), which runs nested inside it.
        MatchClassNameFilter filter = new MatchClassNameFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, "javax.servlet.http.HttpServlet"),
                new MethodInfo("service", new String[]{"javax.servlet.ServletRequest",
                        "javax.servlet.ServletResponse"}));
        return new RuleSet("Servlet", Collections.singleton(new TransformationRule(filter, HttpServletEntryInterceptor.class)));
    }
}
