/*
 * Acts both as the MongoDB rule provider and as the interceptor of its first rule. getRuleSet
 * returns two rules: build on the settings builder, handled by this class, and commandStarted on
 * the listener class that CommandEventUtil names for that builder, handled by
 * MongoDBCommandStartListenerInterceptor. On each build, onMethodBeginTracked looks through the
 * builder's commandListeners field for a listener of that class. When none is there it loads the
 * listener through the builder's class loader, constructs it with its no-argument constructor and
 * calls addCommandListener. Any failure is logged and the build goes ahead without the listener;
 * the end callback does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * MongoDB driver rules, and the interceptor of the first: each MongoClientSettings built gets the
 * agent's command listener (once), whose commandStarted gets the start interceptor.
 */
public class MongoDBRules extends AFastTrackedMethodInterceptor implements IRules {

    private static final IADLogger logger = ADLoggerFactory.getLogger(MongoDBRules.class.getName());
    /**
     * Used both as the class to match and as the key from which the listener class name is
     * derived.
     */
    private static final String SETTINGS_BUILDER = "com.mongodb.MongoClientSettings$Builder";

    private final CommandEventUtil commandEventUtil;

    @Inject
    public MongoDBRules(CommandEventUtil commandEventUtil) {
        this.commandEventUtil = commandEventUtil;
    }

    @Override
    public RuleSet getRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        rules.add(rule(SETTINGS_BUILDER, "build", MongoDBRules.class));
        // The listener class name derives from the builder class name.
        rules.add(rule(commandEventUtil.getCommandListenerClassName(SETTINGS_BUILDER), "commandStarted",
                MongoDBCommandStartListenerInterceptor.class));
        return new RuleSet("MongoDB", rules);
    }

    /**
     * Exact class name and one method name with no parameter types, so every overload of that name
     * matches.
     */
    private static TransformationRule rule(String className, String methodName, Class<?> interceptor) {
        return new TransformationRule(new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, className),
                Collections.singleton(methodName)), interceptor);
    }

    @Override
    protected Object onMethodBeginTracked(Object builder, String className, String methodName, Object[] paramValues,
                                          int transformationId) {
        // className is the intercepted class, which is SETTINGS_BUILDER for the only rule routed
        // here, so this names the same listener class as the commandStarted rule.
        String listener = commandEventUtil.getCommandListenerClassName(className);
        try {
            // The class-name check stops repeated build calls on one builder from adding a second
            // listener. A null or non-List field throws here and lands in the catch below.
            for (Object added : (List<?>) ReflectionUtility.getField(builder, "commandListeners")) {
                if (added.getClass().getName().equals(listener)) {
                    return null;
                }
            }
            // Loading with the builder's class loader resolves the listener against the same
            // driver classes as the builder; true runs its static initialisation.
            Object instance = Class.forName(listener, true, builder.getClass().getClassLoader()).getConstructor().newInstance();
            ReflectionUtility.invokeMethod(builder, "addCommandListener", new String[]{"com.mongodb.event.CommandListener"},
                    new Object[]{instance});
        } catch (Exception | LinkageError e) {
            logger.warn("Cannot add " + listener + " to " + className, e);
        }
        // State is always null, which is why onMethodEndTracked has nothing to do.
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.mongo.MongoDBRules";
    }

    @Override
    public String getDescription() {
        return "Adds the command listener to MongoDB clients";
    }
}
