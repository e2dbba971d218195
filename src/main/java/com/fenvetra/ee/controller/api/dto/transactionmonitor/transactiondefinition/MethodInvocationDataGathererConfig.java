package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Where to read a value at an intercepted call: from a parameter (by position) or from the
 * invoked object, then through a chain of getters.
 */
public class MethodInvocationDataGathererConfig {

    // Position meaning the invoked object rather than a parameter.
    public static final int INVOKED_OBJECT = -1;

    private final int position;
    private final String[] getterChain;

    public MethodInvocationDataGathererConfig(int position, String[] getterChain) {
        this.position = position;
        this.getterChain = getterChain;
    }

    public int getPosition() {
        return position;
    }

    public String[] getGetterChain() {
        return getterChain;
    }
}
