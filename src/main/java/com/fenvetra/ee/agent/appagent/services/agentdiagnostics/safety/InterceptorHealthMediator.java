/*
 * Counts, per transformation id, how often an interceptor site reported a failure, logging a
 * warning on the first report and only debug output after that. Counts live in a concurrent map,
 * so reports from many threads add up without locks. Both hot disable and hot enable empty the
 * map, so after either one a site's next report warns again.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Singleton;

/**
 * Records the interceptor sites reported unhealthy; hot disable and enable clear the record.
 */
@Singleton
public class InterceptorHealthMediator {

    private static final IADLogger logger = ADLoggerFactory.getLogger(InterceptorHealthMediator.class.getName());

    private final ConcurrentHashMap<Integer, AtomicInteger> unhealthyCounts = new ConcurrentHashMap<>();

    public void recordUnhealthyInterceptor(int transformationId) {
        // computeIfAbsent creates the counter atomically, so two threads reporting the same new id
        // share one counter and exactly one of them sees 1.
        int count = unhealthyCounts.computeIfAbsent(transformationId, id -> new AtomicInteger()).incrementAndGet();
        if (count == 1) {
            logger.warn("Interceptor site with transformationId=" + transformationId + " reported unhealthy");
        } else {
            logger.debugParams("Interceptor site with transformationId={} reported unhealthy {} times",
                    transformationId, count);
        }
    }

    public void onTransactionMonitorHotDisable() {
        unhealthyCounts.clear();
        logger.info("Transaction monitoring disabled, unhealthy interceptor record cleared");
    }

    public void onTransactionMonitorHotEnable() {
        unhealthyCounts.clear();
        logger.info("Transaction monitoring enabled, unhealthy interceptor record cleared");
    }
}
