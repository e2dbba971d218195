package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

public class ComponentLink {

    private final String fromComponentID;
    private final String toComponentID;

    public ComponentLink(String fromComponentID, String toComponentID) {
        this.fromComponentID = fromComponentID;
        this.toComponentID = toComponentID;
    }

    @Override
    public String toString() {
        return fromComponentID + "->" + toComponentID;
    }
}
