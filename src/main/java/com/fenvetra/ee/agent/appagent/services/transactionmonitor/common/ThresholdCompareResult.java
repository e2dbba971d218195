package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The outcome of comparing a request's time with its thresholds, and a message saying why.
 */
public class ThresholdCompareResult {

    public enum Result {
        NORMAL, SLOW, VERY_SLOW, STALL, ABANDONED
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

    @Override
    public String toString() {
        return message == null ? String.valueOf(result) : result + " (" + message + ")";
    }
}
