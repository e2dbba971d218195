/*
 * Base type of services; it carries only a name.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface Service {

    String getName();
}
