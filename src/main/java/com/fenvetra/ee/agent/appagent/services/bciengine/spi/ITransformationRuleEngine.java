package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Takes the rules that the engine applies to loaded and loading classes.
 */
public interface ITransformationRuleEngine {

    /**
     * The rule's listener is told of each class, loaded now or later, that the rule's filter
     * matches.
     */
    void registerClassIdentificationRule(ClassIdentificationRule rule);
}
