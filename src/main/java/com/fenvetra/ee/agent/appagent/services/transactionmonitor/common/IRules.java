package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;

/**
 * A set of transformation rules for one framework.
 */
public interface IRules {

    RuleSet getRuleSet();
}
