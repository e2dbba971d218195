/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ServiceStartException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceStartException(String message) {
        super(message);
    }
}
