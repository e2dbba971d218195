package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Holds, per thread, the Akka HTTP request whose transaction is waiting to be carried to the next
 * callback or completed.
 */
public class AkkaHttpIntrospector {

    private static final ThreadLocal<Object> akkaRequest = new ThreadLocal<Object>();

    private AkkaHttpIntrospector() {
    }

    public static Object getAkkaRequest() {
        return akkaRequest.get();
    }

    public static void setAkkaRequest(Object request) {
        akkaRequest.set(request);
    }

    public static void cleanupAkkaRequest() {
        akkaRequest.remove();
    }

    /**
     * Takes up on this thread the task announced for fulcrum and stores its request: returns a new
     * segment of its transaction, or null when a segment runs here already (the task is then disposed;
     * the request is stored only for a segment of the same transaction).
     */
    static ICurrentTransactionContext takeUp(TransactionMonitor txMonitor, SegmentManager segmentManager, Object fulcrum) {
        SegmentOriginInfo task = segmentManager.checkOutFutureTask(fulcrum);
        if (task == null) {
            return null;
        }
        ICurrentTransactionContext current = txMonitor.getCurrentTransaction();
        if (current == null || current instanceof LocalSegmentContext && ((LocalSegmentContext) current).txn() == task.txn()) {
            setAkkaRequest(task.getCorrelationInfo());
        }
        if (current != null) {
            segmentManager.disposeTask(task);
            return null;
        }
        return txMonitor.continueTransaction(task);
    }
}
