package com.fenvetra.ee.agent.util.reflect;

/**
 * A reflective access failed; isCached() says the same class member failed before, so callers need not log it again.
 */
public class ReflectionException extends Exception {
    private static final long serialVersionUID = 1L;

    private final boolean cached;

    ReflectionException(String message, Throwable cause, boolean cached) {
        super(message, cause);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }
}
