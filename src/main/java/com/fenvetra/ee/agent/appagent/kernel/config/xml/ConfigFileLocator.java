package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.File;

/**
 * Finds the configuration files to use: the node's runtime conf directory wins over the install
 * conf directory.
 */
public class ConfigFileLocator {
    private static final String OPEN_TELEMETRY_CONFIG_FILE_NAME = "opentelemetry.yml";

    private final String runtimeConfDirectory;
    private final String confDirectory;

    /**
     * Either directory may be null.
     */
    public ConfigFileLocator(String runtimeConfDirectory, String confDirectory) {
        this.runtimeConfDirectory = runtimeConfDirectory;
        this.confDirectory = confDirectory;
    }

    /**
     * The runtime conf directory's file if it exists, else the install conf directory's (which may
     * not exist either).
     */
    public File getOpenTelemetryConfigFileToUse() {
        if (runtimeConfDirectory != null) {
            File runtimeFile = new File(runtimeConfDirectory, OPEN_TELEMETRY_CONFIG_FILE_NAME);
            if (runtimeFile.isFile()) {
                return runtimeFile;
            }
        }
        return new File(confDirectory, OPEN_TELEMETRY_CONFIG_FILE_NAME);
    }
}
