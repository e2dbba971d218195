/*
 * Per-transaction metadata keyed by RequestDataStoreMetadataType;
 * AMongoDBCommandListenerInterceptor reads the MONGODBEXIT entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;

public interface IRequestDataStore {

    void setRequestDataStoreMetadata(RequestDataStoreMetadataType type, Object value);

    Object getRequestDataStoreMetadata(RequestDataStoreMetadataType type);
}
