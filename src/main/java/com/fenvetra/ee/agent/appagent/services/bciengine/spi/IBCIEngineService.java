package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface IBCIEngineService {

    // Spelled as its callers spell it.
    ITransformationRuleEngine getTransformationRuleEngine();
}
