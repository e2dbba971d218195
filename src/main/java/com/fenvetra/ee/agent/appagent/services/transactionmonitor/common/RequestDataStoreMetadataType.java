package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Keys of what is kept in a request's data store.
 */
public enum RequestDataStoreMetadataType {
    MONGODBEXIT
}
