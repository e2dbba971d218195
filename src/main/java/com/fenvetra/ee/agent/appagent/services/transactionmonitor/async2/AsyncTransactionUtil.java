/*
 * Finishes async transactions for the completion interceptors. It declares the response async,
 * records the response time as now against the origin segment, and logs the completion with the
 * thread's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncTransactionUtil {

    private static final IADLogger logger = ADLoggerFactory.getLogger(AsyncTransactionUtil.class.getName());

    @Inject
    public AsyncTransactionUtil() {
    }

    // Completes the async transaction that origin began: its response is served now. It reports when its last segment ends.
    public void completeAsyncTransaction(ICurrentTransactionContext origin) {
        // Contexts of any other type are ignored without a log.
        if (origin instanceof LocalSegmentContext) {
            ServerTransaction txn = ((LocalSegmentContext) origin).txn();
            try {
                txn.declareAsyncResponse();
                txn.recordResponseTime((LocalSegmentContext) origin, ClockUtils.getCurrentTime());
                logger.info("Completed " + txn + " on " + Thread.currentThread().getName());
            } catch (IllegalStateException e) {
                logger.debug("Completion after the end of " + txn);
            }
        }
    }
}
