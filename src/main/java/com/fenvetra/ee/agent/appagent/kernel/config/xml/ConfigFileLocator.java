/*
 * Picks which opentelemetry.yml to use, preferring the runtime conf directory when it is set and
 * the file exists there.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.File;

/**
 * Finds the configuration files: the runtime conf directory's wins over the install conf directory's.
 */
public class ConfigFileLocator {
    private static final String OPEN_TELEMETRY_CONFIG_FILE_NAME = "opentelemetry.yml";

    private final String runtimeConfDirectory;
    private final String confDirectory;

    public ConfigFileLocator(String runtimeConfDirectory, String confDirectory) {
        this.runtimeConfDirectory = runtimeConfDirectory;
        this.confDirectory = confDirectory;
    }

    public File getOpenTelemetryConfigFileToUse() {
        if (runtimeConfDirectory != null) {
            File runtimeFile = new File(runtimeConfDirectory, OPEN_TELEMETRY_CONFIG_FILE_NAME);
            if (runtimeFile.isFile()) {
                return runtimeFile;
            }
        }
        // Returned even when it does not exist, so callers must check. A null runtime directory
        // comes straight here.
        return new File(confDirectory, OPEN_TELEMETRY_CONFIG_FILE_NAME);
    }
}
