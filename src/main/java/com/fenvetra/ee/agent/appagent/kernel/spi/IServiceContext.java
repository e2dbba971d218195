/*
 * An empty type, passed to services through setServiceContext.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IServiceContext {
}
