package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor;

/**
 * Creates transactions and their segments, and follows async tasks (keyed by a fulcrum object)
 * from the thread that announces them to the thread that runs them.
 */
public interface ISegmentManager {

    void setStallRequestMonitor(StallRequestMonitor mon);

    ICurrentTransactionContext createAndStartNewTransaction(AgentBusinessTransaction abt, ITransactionMonitor txMonitor);

    /**
     * @param thread null for the calling thread
     */
    ICurrentTransactionContext createContextForThread(AgentBusinessTransaction abt, Thread thread,
                                                      ITransactionMonitor txMonitor, IAgentProperties propertyContainer);

    /**
     * Announces an async task of the transaction; false when refused.
     */
    boolean checkInFutureTask(Object fulcrum, SegmentOriginInfo soi);

    void cancelFutureTask(Object fulcrum);

    /**
     * Takes a copy of an announced task, which stays announced; null when none may run.
     */
    SegmentOriginInfo checkOutClonedTask(Object fulcrum);

    /**
     * Takes an announced task; null when none may run.
     */
    SegmentOriginInfo checkOutFutureTask(Object fulcrum);

    SegmentOriginInfo locateFutureTask(Object fulcrum);

    /**
     * Releases a checked-out task that produced no segment.
     */
    void disposeTask(SegmentOriginInfo soi);

    ICurrentTransactionContext beginSegment(TransactionIdentificationContext parent, AgentBusinessTransaction abt);

    void endSegment(ICurrentTransactionContext segment);

    void abortSegment(LocalSegmentContext lsc, String reason);

    void onTransactionMonitorHotDisable();

    void onTransactionMonitorHotEnable();
}
