/*
 * Named, read-only group of transformation rules; the view wraps the given set without copying it,
 * so later changes to that set still show through.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;

import java.util.Collections;
import java.util.Set;

public class RuleSet {

    private final String name;
    private final Set<TransformationRule> rules;

    public RuleSet(String name, Set<TransformationRule> rules) {
        this.name = name;
        this.rules = Collections.unmodifiableSet(rules);
    }

    public Set<TransformationRule> getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return "RuleSet[" + name + ", " + rules.size() + " rules]";
    }
}
