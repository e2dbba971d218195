package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Marks the classes that register the JDBC instrumentation rules with the BCI engine.
 */
public interface JDBCRules {
}
