/*
 * Receives an error code and whether the error marks its transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

public interface IErrorObject {

    void setErrorCode(int errorCode);

    void setIsTransactionError(boolean isTransactionError);
}
