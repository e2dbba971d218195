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

    @Override
    public boolean equals(Object o) {
        return o instanceof ADInteger && ((ADInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
