package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

public interface IEventService {

    /**
     * Sends the events not yet sent.
     */
    void flush();
}
