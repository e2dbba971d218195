package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * One exit call in progress: the exit point that made it and the component (tier) it reaches.
 */
public class CurrentExitCall {

    private final AFastTransactionExitPointInterceptor exitPoint;
    private volatile String componentID;

    public CurrentExitCall(AFastTransactionExitPointInterceptor exitPoint) {
        this.exitPoint = exitPoint;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[exitPoint=" + (exitPoint == null ? null : exitPoint.getName())
                + ", componentID=" + componentID + "]";
    }
}
