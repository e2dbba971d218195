package com.fenvetra.ee.agent.commonservices;

/**
 * A service with data to send before the JVM exits.
 */
public interface IShutdownHook {

    void flush();
}
