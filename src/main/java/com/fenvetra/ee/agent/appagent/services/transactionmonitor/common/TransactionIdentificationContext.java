package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What identifies the transaction that a new segment continues.
 */
public interface TransactionIdentificationContext {
}
