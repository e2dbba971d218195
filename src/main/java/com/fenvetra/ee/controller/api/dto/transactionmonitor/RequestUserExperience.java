package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * How a request went for its user, from its time against the thresholds, or its error.
 */
public enum RequestUserExperience {
    NORMAL, SLOW, VERY_SLOW, STALL, ERROR
}
