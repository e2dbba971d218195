/*
 * Supplies one RuleSet whose filter takes classes identified by the XAResource interface and,
 * through the overridden matchesMethod, only methods whose names are in XA_METHODS; those go to
 * XAResourceInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification.MatchInterfaceIdentificationFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Times the javax.transaction.xa.XAResource methods of the classes that implement it.
 */
public class XAResourceRules implements IRules, JDBCRules {

    /**
     * Matching is by name alone, so every overload with one of these names in a matching class is
     * instrumented.
     */
    private static final Set<String> XA_METHODS = new HashSet<String>(Arrays.asList("start", "end", "prepare",
            "commit", "rollback", "recover", "forget", "isSameRM", "getTransactionTimeout", "setTransactionTimeout"));

    @Override
    public RuleSet getRuleSet() {
        ClassFilter filter = new MatchInterfaceIdentificationFilter("javax.transaction.xa.XAResource") {
            @Override
            public boolean matchesMethod(String methodName, String[] parameterTypeNames) {
                // parameterTypeNames is not consulted.
                return XA_METHODS.contains(methodName);
            }
        };
        return new RuleSet("XAResource rules",
                Collections.singleton(new TransformationRule(filter, XAResourceInterceptor.class)));
    }
}
