/*
 * Fulfils IAgentAtomicInteger with AtomicInteger's own get, set, incrementAndGet and
 * decrementAndGet, adding no code.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentAtomicIntegerImpl extends AtomicInteger implements IAgentAtomicInteger {

    public AgentAtomicIntegerImpl(int initialValue) {
        super(initialValue);
    }
}
