package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Marker: the names of a class that implements this are kept as written (it is reached by name,
 * for example through JMX).
 */
public interface DoNotObfuscate {
}
