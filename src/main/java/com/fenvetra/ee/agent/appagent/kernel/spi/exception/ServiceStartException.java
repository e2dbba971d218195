package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * A service could not start.
 */
public class ServiceStartException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceStartException(String message) {
        super(message);
    }

    public ServiceStartException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceStartException(Throwable cause) {
        super(cause);
    }
}
