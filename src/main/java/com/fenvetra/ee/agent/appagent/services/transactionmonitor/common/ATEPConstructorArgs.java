/*
 * Passes the injected TransactionMonitor into an entry point interceptor's constructor; the
 * monitor is set once when the object is built and is only read after that.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import javax.inject.Inject;

/**
 * What a transaction entry point interceptor is built with.
 */
public class ATEPConstructorArgs {

    private final TransactionMonitor transactionMonitor;

    @Inject
    public ATEPConstructorArgs(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }
}
