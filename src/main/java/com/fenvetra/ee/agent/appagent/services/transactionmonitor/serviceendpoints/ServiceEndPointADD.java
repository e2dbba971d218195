/*
 * Pairs a service end point id with its name, printed as ServiceEndPoint[id, name].
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

public record ServiceEndPointADD(long id, String name) {

    @Override
    public String toString() {
        return "ServiceEndPoint[" + id + ", " + name + "]";
    }
}
