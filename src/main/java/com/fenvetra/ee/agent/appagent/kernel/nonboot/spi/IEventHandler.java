/*
 * Gives access to the event service that events are published through.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

public interface IEventHandler {

    IEventService getEventService();
}
