/*
 * Immutable id and name of a business transaction, printed as e.g. "BT[7, /api/orders]".
 * HttpServletEntryInterceptor passes its name into the OTel trace context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

public class AgentBusinessTransaction {

    private final long id;
    private final String name;

    public AgentBusinessTransaction(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BT[" + id + ", " + name + "]";
    }
}
