/*
 * Maps each agent time unit to the TimeUnit constant of the same name.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeUnit;

public enum AgentTimeUnit {
    MILLISECONDS, SECONDS;

    public TimeUnit toTimeUnit() {
        return TimeUnit.valueOf(name());
    }
}
