package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

/**
 * Settings of transaction snapshots.
 */
public interface TransactionSnapshotProperty {

    /**
     * A setting with a middle ground: on, on only in part, or off.
     */
    enum Config3WayValue {
        ENABLED, PARTIAL_DISABLE, DISABLED
    }
}
