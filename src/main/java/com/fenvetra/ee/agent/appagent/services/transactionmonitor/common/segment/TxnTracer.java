package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the segment transitions of one transaction (at most 500); diagnose() logs them.
 */
public class TxnTracer {

    static final IADLogger logger = ADLoggerFactory.getLogger(TxnTracer.class.getName());

    public enum Action {
        CHECK_IN, CHECK_OUT, CLONE_OUT, CANCEL, DISPOSE, LOST_ENTRY, SEGMENT_START, SEGMENT_END, SEGMENT_ABORT
    }

    private final ServerTransaction txn;
    private final List<String> transitions = new CopyOnWriteArrayList<String>();

    TxnTracer(ServerTransaction txn) {
        this.txn = txn;
    }

    void onTransition(Action action, SegmentOriginInfo soi, LocalSegmentContext lsc) {
        String line = ClockUtils.getCurrentTime() + " " + action + " thread=" + Thread.currentThread().getName()
                + (soi != null ? " announcingId=" + soi.getAnnouncingId() : "") + (lsc != null ? " segment=" + lsc : "");
        if (transitions.size() < 500) {
            transitions.add(line);
        }
        logger.trace("ServerTransaction@" + txn.hashCode() + " " + line);
    }

    void diagnose() {
        logger.debug("Transitions of " + txn + ":\n  " + String.join("\n  ", transitions));
    }
}
