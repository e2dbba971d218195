package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.BCIDispatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

/**
 * Builds the custom context of an activity rule: where the correlation key is read, and which side
 * it is. Keeps the keys handed on in this JVM with the transaction of each (by identity, weakly),
 * and continues that transaction where a key is taken up.
 */
public final class CustomActivityContextHelper {

    public static final class CustomActivityContext {
        public final MethodInvocationDataGathererConfig correlationKeyConfig;
        public final boolean consumer;
        public final boolean remote;
        public final String activityName;

        private CustomActivityContext(MethodInvocationDataGathererConfig correlationKeyConfig, boolean consumer,
                                      boolean remote, String activityName) {
            this.correlationKeyConfig = correlationKeyConfig;
            this.consumer = consumer;
            this.remote = remote;
            this.activityName = activityName;
        }
    }

    private static final AdaptableConcurrentHashMap<Object, SegmentOriginInfo> handedOn =
            new AdaptableConcurrentHashMap<Object, SegmentOriginInfo>(
                    AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS, AdaptableConcurrentHashMap.Option.WEAK_KEYS);
    // Per thread, during an intercepted call: {segment continued for it, number of interceptors in it}.
    private static final ThreadLocal<Object[]> continuations = new ThreadLocal<Object[]>();

    private CustomActivityContextHelper() {
    }

    public static CustomActivityContext createCustomActivityContext(MethodInvocationDataGathererConfig correlationKeyConfig,
                                                                    boolean consumer, boolean remote, String activityName) {
        return new CustomActivityContext(correlationKeyConfig, consumer, remote, activityName);
    }

    // The correlation key that the rule of this call names, or null.
    static Object correlationKey(int transformationId, Object invokedObject, Object[] paramValues) {
        Object context = BCIDispatcher.getCustomContext(transformationId);
        return context instanceof CustomActivityContext
                ? MIDCUtils.gather(((CustomActivityContext) context).correlationKeyConfig, invokedObject, paramValues) : null;
    }

    static void handOn(Object key, ICurrentTransactionContext ctc, int transformationId) {
        if (key != null && ctc instanceof LocalSegmentContext) {
            handedOn.put(key, ((LocalSegmentContext) ctc).createOriginInfo(transformationId, key));
        }
    }

    /**
     * Enters an intercepted call: with no transaction on this thread, continues (as a segment) the open
     * transaction that handed key on. All interceptors of the call enter and leave, in any order; the
     * segment ends when the last one leaves.
     */
    public static void enter(TransactionMonitor txMonitor, SegmentManager segmentManager, Object key) {
        Object[] continuation = continuations.get();
        if (continuation == null) {
            continuations.set(continuation = new Object[]{null, 0});
        }
        continuation[1] = (Integer) continuation[1] + 1;
        SegmentOriginInfo origin = continuation[0] != null || key == null
                || txMonitor.getCurrentTransaction() != null ? null : handedOn.remove(key);
        Object task = new Object();
        try {
            if (origin != null && segmentManager.checkInFutureTask(task, origin)
                    && (origin = segmentManager.checkOutFutureTask(task)) != null) {
                continuation[0] = txMonitor.continueTransaction(origin);
            }
        } catch (IllegalStateException e) {
            // the transaction has ended
        }
    }

    public static void leave(TransactionMonitor txMonitor, Throwable thrown) {
        Object[] continuation = continuations.get();
        if (continuation != null && (Integer) continuation[1] == 1) {
            continuations.remove();
            if (continuation[0] != null) {
                txMonitor.endTransaction((ICurrentTransactionContext) continuation[0], thrown);
            }
        } else if (continuation != null) {
            continuation[1] = (Integer) continuation[1] - 1;
        }
    }
}
