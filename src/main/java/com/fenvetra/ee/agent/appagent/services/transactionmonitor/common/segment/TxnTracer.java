package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the segment transitions of one transaction; diagnose() logs them.
 */
public class TxnTracer {

    static final IADLogger logger = ADLoggerFactory.getLogger(TxnTracer.class.getName());

    private static final int MAX_TRANSITIONS = 500;

    public enum Action {
        CHECK_IN, CHECK_OUT, CLONE_OUT, CANCEL, DISPOSE, LOST_ENTRY, SEGMENT_START, SEGMENT_END, SEGMENT_ABORT
    }

    private final ServerTransaction txn;
    private final List<String> transitions = new ArrayList<String>();
    private int dropped;

    TxnTracer(ServerTransaction txn) {
        this.txn = txn;
    }

    void onTransition(Action action, SegmentOriginInfo soi, LocalSegmentContext lsc) {
        StringBuilder entry = new StringBuilder();
        entry.append(ClockUtils.getCurrentTime()).append(' ').append(action)
                .append(" thread=").append(Thread.currentThread().getName());
        if (soi != null) {
            entry.append(" announcingId=").append(soi.getAnnouncingId());
        }
        if (lsc != null) {
            entry.append(" segment=").append(lsc);
        }
        String line = entry.toString();
        synchronized (transitions) {
            if (transitions.size() < MAX_TRANSITIONS) {
                transitions.add(line);
            } else {
                dropped++;
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("ServerTransaction@" + txn.hashCode() + " " + line);
        }
    }

    void diagnose() {
        StringBuilder report = new StringBuilder("Transitions of ").append(txn).append(':');
        synchronized (transitions) {
            for (String line : transitions) {
                report.append("\n  ").append(line);
            }
            if (dropped > 0) {
                report.append("\n  (").append(dropped).append(" more not recorded)");
            }
        }
        logger.debug(report.toString());
    }
}
