/*
 * Declares no methods; implementers only take on this type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public interface TransactionIdentificationContext {
}
