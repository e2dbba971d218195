package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Builds the correlation header that carries a transaction across an exit call to the next tier.
 */
public interface ITransactionCorrelator {

    /**
     * The header's value: key=value pairs joined by '*'.
     */
    String getCorrelationHeader(ICurrentTransactionContext ctc, CurrentExitCall exitCall);
}
