package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

public class ServiceEndPointADD {

    private final long id;
    private final String name;

    public ServiceEndPointADD(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "ServiceEndPoint[" + id + ", " + name + "]";
    }
}
