package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The transaction monitoring service. Interceptors that are not built through the object graph
 * reach the transaction monitor and the generic exit point delegates statically.
 */
@Singleton
public class TransactionMonitoringService {

    private static volatile TransactionMonitor transactionMonitor;

    // Exit point delegates by backend name, e.g. "Mongo DB".
    private static final Map<String, Object> genericExitPointDelegates = new ConcurrentHashMap<String, Object>();

    private final TransactionMonitor transactionMonitorInstance;

    @Inject
    public TransactionMonitoringService(TransactionMonitor transactionMonitor, MongoDBExitPointDelegate mongoDB) {
        this.transactionMonitorInstance = transactionMonitor;
        TransactionMonitoringService.transactionMonitor = transactionMonitor;
        genericExitPointDelegates.put(MongoDBConstants.MONGODB_EXIT_POINT_NAME, mongoDB);
    }

    /**
     * The monitor of the service built last; null before any is built.
     */
    public static TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public static Map<String, Object> getGenericExitPointDelegates() {
        return genericExitPointDelegates;
    }

    public TransactionMonitor getTransactionMonitorInstance() {
        return transactionMonitorInstance;
    }
}
