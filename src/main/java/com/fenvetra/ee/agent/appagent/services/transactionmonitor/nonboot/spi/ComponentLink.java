package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

// One hop of a transaction's caller chain, from the calling tier to the called one.
public record ComponentLink(String fromComponentID, String toComponentID) {

    @Override
    public String toString() {
        return fromComponentID + "->" + toComponentID;
    }
}
