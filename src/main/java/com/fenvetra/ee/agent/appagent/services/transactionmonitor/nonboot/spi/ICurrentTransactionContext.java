package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * One running transaction (or segment of one) on a thread.
 */
public interface ICurrentTransactionContext {

    IRequestDataStore getRequestDataStore();

    String getRequestGUID();

    /**
     * Whether an HTTP error code was already reported for this transaction.
     */
    boolean isErrorCodeSet();

    void setErrorCodeSet(boolean errorCodeSet);
}
