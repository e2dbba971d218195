/*
 * Checked exception that carries only a message; it adds no fields or behavior.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
