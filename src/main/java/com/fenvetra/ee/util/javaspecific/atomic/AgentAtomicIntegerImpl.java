package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentAtomicIntegerImpl implements IAgentAtomicInteger {

    private final AtomicInteger value;

    public AgentAtomicIntegerImpl(int initialValue) {
        value = new AtomicInteger(initialValue);
    }

    @Override
    public int get() {
        return value.get();
    }

    @Override
    public void set(int newValue) {
        value.set(newValue);
    }

    @Override
    public int incrementAndGet() {
        return value.incrementAndGet();
    }

    @Override
    public int decrementAndGet() {
        return value.decrementAndGet();
    }

    @Override
    public String toString() {
        return String.valueOf(value.get());
    }
}
