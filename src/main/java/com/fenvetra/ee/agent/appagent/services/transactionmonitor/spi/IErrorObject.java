package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * An error reported with a transaction.
 */
public interface IErrorObject {

    void setErrorCode(int errorCode);

    /**
     * Whether the error marks its transaction as an error.
     */
    void setIsTransactionError(boolean isTransactionError);
}
