package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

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
}
