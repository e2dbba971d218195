/*
 * Pairs a threshold verdict with an optional message, as returned by
 * TransactionMonitor.compareWithThresholds, and maps the verdict to the controller's
 * user-experience value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

public class ThresholdCompareResult {

    public enum Result {
        NORMAL, SLOW, VERY_SLOW, ABANDONED
    }

    private final Result result;
    private final String message;

    public ThresholdCompareResult(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public RequestUserExperience toUserExperience() {
        // ABANDONED maps to STALL, while NORMAL falls through to the default NORMAL.
        switch (result) {
            case SLOW:
                return RequestUserExperience.SLOW;
            case VERY_SLOW:
                return RequestUserExperience.VERY_SLOW;
            case ABANDONED:
                return RequestUserExperience.STALL;
            default:
                return RequestUserExperience.NORMAL;
        }
    }

    @Override
    public String toString() {
        // Without a message only the verdict is printed, such as NORMAL; with one the result reads
        // like VERY_SLOW (3500ms > 3000ms).
        return message == null ? String.valueOf(result) : result + " (" + message + ")";
    }
}
