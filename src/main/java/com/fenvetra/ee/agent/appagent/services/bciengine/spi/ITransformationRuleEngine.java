/*
 * Registration side of the rule engine: rule sets to weave and class identification rules.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;

public interface ITransformationRuleEngine {

    void registerClassIdentificationRule(ClassIdentificationRule rule);

    void registerRuleSet(RuleSet ruleSet);
}
