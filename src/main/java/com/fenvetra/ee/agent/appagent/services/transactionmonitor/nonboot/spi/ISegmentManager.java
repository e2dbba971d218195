/*
 * A task is registered by checkInFutureTask under a fulcrum object together with its
 * SegmentOriginInfo, and is reached later by that same fulcrum through checkOutClonedTask,
 * checkOutFutureTask, locateFutureTask or cancelFutureTask. The SegmentOriginInfo these return is
 * what disposeTask takes. beginSegment builds a segment context from a parent identification
 * context and a BT, and endSegment takes such a context back. Each transaction-creating method
 * also receives the ITransactionMonitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor;

/**
 * Creates transactions and segments, and follows async tasks (keyed by a fulcrum) across threads.
 */
public interface ISegmentManager {

    void setStallRequestMonitor(StallRequestMonitor mon);

    ICurrentTransactionContext createAndStartNewTransaction(AgentBusinessTransaction abt, ITransactionMonitor txMonitor);

    ICurrentTransactionContext createContextForThread(AgentBusinessTransaction abt, Thread thread,
                                                      ITransactionMonitor txMonitor, IAgentProperties propertyContainer);

    boolean checkInFutureTask(Object fulcrum, SegmentOriginInfo soi);

    void cancelFutureTask(Object fulcrum);

    // The task stays announced; null when none may run.
    SegmentOriginInfo checkOutClonedTask(Object fulcrum);

    SegmentOriginInfo checkOutFutureTask(Object fulcrum);

    SegmentOriginInfo locateFutureTask(Object fulcrum);

    void disposeTask(SegmentOriginInfo soi);

    ICurrentTransactionContext beginSegment(TransactionIdentificationContext parent, AgentBusinessTransaction abt);

    void endSegment(ICurrentTransactionContext segment);

    void abortSegment(LocalSegmentContext lsc, String reason);

    void onTransactionMonitorHotDisable();

    void onTransactionMonitorHotEnable();
}
