package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;

/**
 * Takes the rules that the engine applies to loaded and loading classes.
 */
public interface ITransformationRuleEngine {

    /**
     * The rule's listener is told of each class, loaded now or later, that the rule's filter
     * matches.
     */
    void registerClassIdentificationRule(ClassIdentificationRule rule);

    /**
     * Each rule's interceptor runs at begin and end of the methods its filter matches, in classes
     * loaded now or later.
     */
    void registerRuleSet(RuleSet ruleSet);
}
