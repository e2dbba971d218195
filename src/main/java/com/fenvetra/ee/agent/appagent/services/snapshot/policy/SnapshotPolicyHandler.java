package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

/**
 * Decides which transactions' snapshots are kept and sent. Its operations come with the
 * snapshot work of the business transactions.
 */
public class SnapshotPolicyHandler {
}
