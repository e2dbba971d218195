/*
 * Declares a three-state configuration value: enabled, partly disabled or disabled.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

public interface TransactionSnapshotProperty {

    enum Config3WayValue {
        ENABLED, PARTIAL_DISABLE, DISABLED
    }
}
