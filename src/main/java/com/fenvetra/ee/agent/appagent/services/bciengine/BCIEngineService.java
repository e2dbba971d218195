/*
 * The constructor creates the ByteBuddy rule engine, hands the injector to BCIDispatcher and binds
 * this service in the injector, so dispatch can build interceptors before start runs. start
 * registers the detection rules and then each rule set in a fixed order, and then installs the
 * engine. Installing retransforms the already loaded classes that those rules match.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DriverClassNameUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.XAResourceRules;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.Instrumentation;

public class BCIEngineService implements IBCIEngineService {

    private static final IADLogger logger = ADLoggerFactory.getLogger(BCIEngineService.class.getName());

    private final ServiceComponent injector;
    private final TransformationRuleEngine ruleEngine;

    public BCIEngineService(Instrumentation instrumentation, ServiceComponent injector) {
        this.injector = injector;
        this.ruleEngine = new TransformationRuleEngine(instrumentation);
        BCIDispatcher.setInjector(injector);
        injector.bind(IBCIEngineService.class, this);
    }

    /**
     * Registers the rule sets (one line each) and applies them to loaded and loading classes.
     */
    public void start() {
        // Rules registered before install are applied by install itself; registerRuleSet skips
        // retransformation while the engine is not yet installed.
        DriverClassNameUtil.addDetectionRules(this);
        addRules(XAResourceRules.class);
        addRules(ServletRules.class);
        addRules(com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRules.class);
        addRules(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHttpClient4Rules.class);
        addRules(com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBRules.class);
        addRules(com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRules.class);
        ruleEngine.install();
    }

    /**
     * A rule set that fails is logged and skipped, so the remaining sets still register.
     */
    private void addRules(Class<? extends IRules> rulesClass) {
        try {
            ruleEngine.registerRuleSet(injector.get(rulesClass).getRuleSet());
        } catch (Throwable t) {
            logger.error("Cannot register the rules of " + rulesClass.getName(), t);
        }
    }

    @Override
    public ITransformationRuleEngine getTransformationRuleEngine() {
        return ruleEngine;
    }
}
