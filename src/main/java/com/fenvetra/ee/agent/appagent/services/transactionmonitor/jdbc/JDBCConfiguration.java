package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Settings of database call capture.
 */
@Singleton
public class JDBCConfiguration {

    /**
     * System property that, when "true", lets query texts keep their literal values.
     */
    static final String CAPTURE_BIND_VARIABLES_PROPERTY = "agent.jdbc.capture.bind.variables";

    private final boolean bindVariablesCaptured;

    @Inject
    public JDBCConfiguration() {
        this.bindVariablesCaptured = StringOperations.safeParseBoolean(
                SystemUtils.getProperty(CAPTURE_BIND_VARIABLES_PROPERTY), false);
    }

    /**
     * When false, literal values in captured query texts are masked.
     */
    public boolean areBindVariablesCaptured() {
        return bindVariablesCaptured;
    }
}
