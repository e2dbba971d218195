package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;

import java.util.Collections;
import java.util.Set;

/**
 * A named group of transformation rules, registered with the engine together.
 */
public class RuleSet {

    private final String name;
    private final Set<TransformationRule> rules;

    public RuleSet(String name, Set<TransformationRule> rules) {
        this.name = name;
        this.rules = Collections.unmodifiableSet(rules);
    }

    public String getName() {
        return name;
    }

    public Set<TransformationRule> getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return "RuleSet[" + name + ", " + rules.size() + " rules]";
    }
}
