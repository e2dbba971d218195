package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * A service endpoint that a transaction is associated with: its id and name.
 */
public class ServiceEndPointADD {

    private final long id;
    private final String name;

    public ServiceEndPointADD(long id, String name) {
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
        return "ServiceEndPoint[" + id + ", " + name + "]";
    }
}
