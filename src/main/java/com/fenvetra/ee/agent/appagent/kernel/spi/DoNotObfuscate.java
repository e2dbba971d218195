package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Marker: the class's names are kept as written (it is reached by name, e.g. through JMX).
 */
public interface DoNotObfuscate {
}
