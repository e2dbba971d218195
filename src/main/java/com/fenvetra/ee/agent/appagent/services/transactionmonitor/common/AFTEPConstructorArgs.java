/*
 * Bundles the injected TransactionMonitor, so exit point interceptors can be built through the
 * object graph instead of reading the monitor statically from TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import javax.inject.Inject;

/**
 * What an {@link AFastTransactionExitPointInterceptor} is built with.
 */
public class AFTEPConstructorArgs {

    private final TransactionMonitor transactionMonitor;

    @Inject
    public AFTEPConstructorArgs(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }
}
