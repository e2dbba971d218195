package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Builds the singularityheader value of the current transaction and exit call.
 */
public class TransactionCorrelatorInstance implements ITransactionCorrelator {

    @Override
    public String getCorrelationHeader(ICurrentTransactionContext ctc, CurrentExitCall exitCall) {
        throw new UnsupportedOperationException("Exit calls: the exit-point interceptor, Apache HttpClient 4 decorators, correlation header, client spans");
    }
}
