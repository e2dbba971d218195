package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;

/**
 * What interceptors keep for one request, by key.
 */
public interface IRequestDataStore {

    void setRequestDataStoreMetadata(RequestDataStoreMetadataType type, Object value);

    /**
     * The value kept under the key, or null.
     */
    Object getRequestDataStoreMetadata(RequestDataStoreMetadataType type);
}
