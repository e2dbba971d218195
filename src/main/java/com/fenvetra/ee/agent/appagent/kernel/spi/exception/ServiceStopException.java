package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * A service could not stop.
 */
public class ServiceStopException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceStopException(String message) {
        super(message);
    }

    public ServiceStopException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceStopException(Throwable cause) {
        super(cause);
    }
}
