/*
 * Base for MongoDB command listener interceptors that fixes the exit point type as MONGODB and
 * adds logging after the inherited end handling. When begin returned non-null state and a
 * transaction is current, the request data store's MONGODBEXIT metadata is logged at info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the interceptors on the agent's MongoDB command listener, whose exit calls go to a
 * MongoDB backend.
 */
public abstract class AMongoDBCommandListenerInterceptor extends AFastTransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(AMongoDBCommandListenerInterceptor.class.getName());

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.MONGODB;
    }

    /**
     * Logs the exit call that the request data store holds once a tracked command event is handled.
     */
    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
        // The parent's end handling runs first, so the metadata read below sees whatever state
        // that handling left.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                returnValue, transformationId);
        // Null state means begin did not track this call; then the current transaction is not
        // looked up and nothing is logged. Null metadata prints as "null".
        ICurrentTransactionContext ctc = state == null ? null : txMonitor.getCurrentTransaction();
        if (ctc != null) {
            logger.info("Request data store exit call: "
                    + ctc.getRequestDataStore().getRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT));
        }
    }
}
