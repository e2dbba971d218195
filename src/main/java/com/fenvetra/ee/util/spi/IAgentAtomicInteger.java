/*
 * Integer counter: get, set, and steps of one that return the new value.
 */
package com.fenvetra.ee.util.spi;

public interface IAgentAtomicInteger {

    int get();

    void set(int newValue);

    int incrementAndGet();

    int decrementAndGet();
}
