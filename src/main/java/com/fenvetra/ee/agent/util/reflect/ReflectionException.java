package com.fenvetra.ee.agent.util.reflect;

/**
 * A reflective access failed. isCached() tells that the same class member had already failed
 * before, so callers can skip logging it again.
 */
public class ReflectionException extends Exception {
    private static final long serialVersionUID = 1L;

    private final boolean cached;

    public ReflectionException(String message) {
        this(message, null, false);
    }

    public ReflectionException(String message, Throwable cause) {
        this(message, cause, false);
    }

    ReflectionException(String message, Throwable cause, boolean cached) {
        super(message, cause);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }
}
