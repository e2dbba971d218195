/*
 * Checked exception holding only a message string; no cause is attached.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ServiceStopException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceStopException(String message) {
        super(message);
    }
}
