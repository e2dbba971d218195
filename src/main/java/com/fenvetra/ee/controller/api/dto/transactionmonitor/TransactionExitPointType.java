package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kind of backend an exit call goes to.
 */
public enum TransactionExitPointType {
    HTTP, MONGODB
}
