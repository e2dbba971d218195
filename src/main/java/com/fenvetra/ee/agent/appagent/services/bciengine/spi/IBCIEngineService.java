package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The bytecode instrumentation engine as other services see it.
 */
public interface IBCIEngineService {

    // The name is spelled as its callers spell it.
    ITransformationRuleEngine geTransformationRuleEngine();
}
