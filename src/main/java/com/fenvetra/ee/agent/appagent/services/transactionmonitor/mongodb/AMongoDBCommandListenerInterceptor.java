package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the interceptors on the agent's MongoDB command listener, whose exit calls go to a
 * MongoDB backend.
 */
public abstract class AMongoDBCommandListenerInterceptor extends AFastTransactionExitPointInterceptor {

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.MONGODB;
    }
}
