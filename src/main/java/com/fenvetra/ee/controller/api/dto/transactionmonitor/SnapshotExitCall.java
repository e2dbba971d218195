package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * One exit call as a snapshot shows it.
 */
public class SnapshotExitCall {

    private String detailString;

    /**
     * The text shown for the call, e.g. the (scrubbed) URL of an HTTP call.
     */
    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public String getDetailString() {
        return detailString;
    }
}
