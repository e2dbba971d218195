/*
 * Builds and applies method-invocation data gatherer configs. A config has a start point, either
 * the invoked object or one argument position, plus a chain of getter names that gather walks by
 * reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public final class MIDCUtils {

    private MIDCUtils() {
    }

    public static MethodInvocationDataGathererConfig createPositionDataGathererConfig(String[] getterChain, int position) {
        return new MethodInvocationDataGathererConfig(position, getterChain);
    }

    public static MethodInvocationDataGathererConfig createInvokedDataGathererConfig(String[] getterChain) {
        return new MethodInvocationDataGathererConfig(MethodInvocationDataGathererConfig.INVOKED_OBJECT, getterChain);
    }

    /**
     * The config's getter chain applied to the invoked object or to its argument ("this" is that start
     * itself); null when a step gives null or fails.
     */
    public static Object gather(MethodInvocationDataGathererConfig config, Object invokedObject, Object[] paramValues) {
        int position = config.getPosition();
        // The start value is the invoked object for INVOKED_OBJECT, otherwise the argument at the
        // position. A null array or an out-of-range position gives null; for example, position 2
        // with two arguments gives null.
        Object value = position == MethodInvocationDataGathererConfig.INVOKED_OBJECT ? invokedObject
                : paramValues != null && position >= 0 && position < paramValues.length ? paramValues[position] : null;
        for (String step : config.getGetterChain()) {
            // Once a step yields null, the later steps are skipped, and a "this" step keeps the
            // value unchanged.
            if (value != null && !"this".equals(step)) {
                value = ReflectionUtility.invokeSimpleGetterRecursiveWithString(value, step);
            }
        }
        return value;
    }
}
