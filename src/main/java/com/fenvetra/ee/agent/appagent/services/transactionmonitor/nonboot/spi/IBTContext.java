package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * A thread's business transaction context.
 */
public interface IBTContext {

    /**
     * The transaction running on this thread, or null.
     */
    ICurrentTransactionContext getCurrentTransaction();

    /**
     * Set while an HTTP error code is being reported, so that a nested report is skipped.
     */
    boolean isInHttpErrorContext();

    void setInHttpErrorContext(boolean inHttpErrorContext);
}
