package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Builds method invocation data gatherer configs.
 */
public final class MIDCUtils {

    private MIDCUtils() {
    }

    /**
     * Reads the parameter at the given position through the getter chain.
     */
    public static MethodInvocationDataGathererConfig createPositionDataGathererConfig(String[] getterChain, int position) {
        return new MethodInvocationDataGathererConfig(position, getterChain);
    }

    /**
     * Reads the invoked object through the getter chain.
     */
    public static MethodInvocationDataGathererConfig createInvokedDataGathererConfig(String[] getterChain) {
        return new MethodInvocationDataGathererConfig(MethodInvocationDataGathererConfig.INVOKED_OBJECT, getterChain);
    }
}
