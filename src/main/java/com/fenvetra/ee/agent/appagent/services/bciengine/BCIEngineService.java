package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;

import java.lang.instrument.Instrumentation;

/**
 * The BCI engine on the start's Instrumentation: registers every rule set and applies it.
 */
public class BCIEngineService implements IBCIEngineService {

    public BCIEngineService(Instrumentation instrumentation, ServiceComponent injector) {
    }

    public void start() {
        throw new UnsupportedOperationException("BCI engine: rules, class identification, interceptors on the running JVM; JDBC driver detection and XAResource timing; the example application");
    }

    @Override
    public ITransformationRuleEngine geTransformationRuleEngine() {
        throw new UnsupportedOperationException("BCI engine: rules, class identification, interceptors on the running JVM; JDBC driver detection and XAResource timing; the example application");
    }
}
