/*
 * Tracks the peak sizes of a future-task map and of a set of active transactions, and logs at info
 * level each time either peak rises. When debug logging is on, each inspection also logs every map
 * entry with the transaction it belongs to. The active transactions are listed as well, but only
 * when the map holds fewer entries than there are transactions. The peaks are static, so they are
 * shared by every caller. onTransactionMonitorHotEnable resets both to zero, so the next
 * inspection reports the sizes again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.ConcurrentIdentitySet;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SegmentManagerHelper {
    /**
     * Highest sizes seen so far. They start at zero, so the first non-empty inspection always
     * logs.
     */
    private static int taskMapHighWatermark;
    private static int transactionListHighWatermark;
    public static void inspectMaps(BoundedConcurrentWeakKeyIdentityHashMap<Object, SegmentOriginInfo> futureTaskMap,
                            ConcurrentIdentitySet<ServerTransaction> activeTransactionsRoll, IADLogger logger) {
        // The entry set is read once, and both its size and the set itself feed the detailed
        // logging below.
        final Set<Map.Entry<Object, SegmentOriginInfo>> entries = futureTaskMap.entrySet();
        final int taskMapSize = entries.size();
        final int transactionCount = activeTransactionsRoll.getSize();
        if(taskMapSize > taskMapHighWatermark) {
            taskMapHighWatermark = taskMapSize;
            logger.info("Future task map size reached " + taskMapHighWatermark);
        }
        if(transactionCount > transactionListHighWatermark) {
            transactionListHighWatermark = transactionCount;
            logger.info("Active transaction list size reached " + transactionListHighWatermark);
        }
        if(!logger.isDebugEnabled()) {
            return;
        }
        logger.debug("Future task map size " + taskMapSize + " for " + transactionCount + " active transactions:");
        // Transactions are listed only when they outnumber map entries: for example, 3 entries for
        // 5 transactions lists all 5.
        logDetailedState(entries, activeTransactionsRoll, taskMapSize < transactionCount, logger);
    }

    private static void logDetailedState(Set<Map.Entry<Object, SegmentOriginInfo>> entries,
                                         ConcurrentIdentitySet<ServerTransaction> activeTransactionsRoll,
                                         boolean withTransactionEntries, IADLogger logger) {
        final Iterator<Map.Entry<Object, SegmentOriginInfo>> taskIterator = entries.iterator();
        while(taskIterator.hasNext()) {
            final Map.Entry<Object, SegmentOriginInfo> taskEntry = taskIterator.next();
            final Object key = taskEntry.getKey();
            final SegmentOriginInfo originInfo = taskEntry.getValue();
            final ServerTransaction txn = originInfo.txn();
            // A map entry can have a null key; it is still logged with its transaction.
            if(key != null) {
                logger.debug("Entry: " + key.getClass().getName() + "@" + System.identityHashCode(key) +
                    " for " + txn);
            } else {
                logger.debug("Null entry for " + txn);
            }
        }
        if(withTransactionEntries) {
            for (ServerTransaction txn : activeTransactionsRoll.getSet()) {
                logger.debug("Active transaction: " + txn);
            }
        }
    }

    /**
     * After a reset, any non-zero size exceeds the watermark and is logged again.
     */
    public static void onTransactionMonitorHotEnable() {
        taskMapHighWatermark = 0;
        transactionListHighWatermark = 0;
    }
}
