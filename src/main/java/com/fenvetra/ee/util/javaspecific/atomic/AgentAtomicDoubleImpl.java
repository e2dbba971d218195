package com.fenvetra.ee.util.javaspecific.atomic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A double read and written atomically (kept as its long bits).
 */
public class AgentAtomicDoubleImpl {

    private final AtomicLong bits;

    public AgentAtomicDoubleImpl(double initialValue) {
        bits = new AtomicLong(Double.doubleToLongBits(initialValue));
    }

    public double get() {
        return Double.longBitsToDouble(bits.get());
    }

    public void set(double newValue) {
        bits.set(Double.doubleToLongBits(newValue));
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
