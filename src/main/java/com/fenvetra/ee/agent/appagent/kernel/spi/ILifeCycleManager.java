/*
 * Exposes the running services, keyed by String, and the event handler.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IEventHandler;

import java.util.Map;

public interface ILifeCycleManager {

    Map<String, Service> getRunningServices();

    IEventHandler getEventHandler();
}
