package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

public interface IBTContext {

    ICurrentTransactionContext getCurrentTransaction();

    // Set while an HTTP error code is reported, so a nested report is skipped.
    boolean isInHttpErrorContext();

    void setInHttpErrorContext(boolean inHttpErrorContext);
}
