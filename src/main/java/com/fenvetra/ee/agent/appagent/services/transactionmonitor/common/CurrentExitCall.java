package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * One exit call in progress: the exit point that made it, the backend it goes to, the component
 * (tier) it reaches, its time and errors. Its text is how a transaction report shows it.
 */
public class CurrentExitCall {

    private final AFastTransactionExitPointInterceptor exitPoint;
    private final long startTime = ClockUtils.getCurrentTime();
    private volatile String backend;
    private volatile String componentID;
    private volatile int errorCount;

    public CurrentExitCall(AFastTransactionExitPointInterceptor exitPoint) {
        this.exitPoint = exitPoint;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public String getBackend() {
        return backend;
    }

    public void setBackend(String backend) {
        this.backend = backend;
    }

    /**
     * Ends the call, counting an exception that ended it as an error; returns its time in ms.
     */
    public long end(Throwable thrown) {
        if (thrown != null) {
            errorCount++;
        }
        return ClockUtils.getCurrentTime() - startTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[exitPoint=" + (exitPoint == null ? null : exitPoint.getName())
                + ", backend=" + backend + ", componentID=" + componentID + ", errors=" + errorCount + "]";
    }
}
