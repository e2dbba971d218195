/*
 * Declares the two bytecode rules of the EUM rule set and routes each to its interceptor. Each
 * rule matches one class by exact name and one method by name with an empty parameter-type list.
 * The JSP writer rule drives injection into JSP output, and the Weblogic rule hooks application
 * start.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper.JspWriterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.proxy.WeblogicServletContextInterceptor;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Set;

/**
 * EUM: the JSP writer's buffer flush, and the Weblogic web application start (filter registration).
 */
public class EUMRules implements IRules {

    @Override
    public RuleSet getRuleSet() {
        // Set.of gives an immutable set, and a new RuleSet is built on each call.
        return new RuleSet("EUM", Set.of(
                rule("org.apache.jasper.runtime.JspWriterImpl", "flushBuffer", JspWriterInterceptor.class),
                rule("weblogic.servlet.internal.WebAppServletContext", "start", WeblogicServletContextInterceptor.class)));
    }

    /**
     * Builds the exact-name class filter that both rules share.
     */
    private static TransformationRule rule(String className, String method, Class<?> interceptor) {
        return new TransformationRule(new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, className),
                new MethodInfo(method, new String[0])), interceptor);
    }
}
