package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * One hop of a transaction's caller chain: from the calling component (tier) to the called one.
 */
public class ComponentLink {

    private final String fromComponentID;
    private final String toComponentID;

    public ComponentLink(String fromComponentID, String toComponentID) {
        this.fromComponentID = fromComponentID;
        this.toComponentID = toComponentID;
    }

    public String getFromComponentID() {
        return fromComponentID;
    }

    public String getToComponentID() {
        return toComponentID;
    }

    @Override
    public String toString() {
        return fromComponentID + "->" + toComponentID;
    }
}
