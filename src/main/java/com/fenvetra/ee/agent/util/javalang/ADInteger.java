/*
 * A final wrapper around one int that is fixed at construction.
 */
package com.fenvetra.ee.agent.util.javalang;

/**
 * An immutable int value.
 */
public final class ADInteger {

    private final int value;

    public ADInteger(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
