package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * The transaction monitor as segment management sees it.
 */
public interface ITransactionMonitor {

    /**
     * The most segments one transaction may have in this JVM.
     */
    int getMaxInProcessCorrelation();
}
