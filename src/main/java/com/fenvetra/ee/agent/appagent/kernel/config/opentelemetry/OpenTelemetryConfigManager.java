/*
 * Reads an OpenTelemetry configuration from a YAML file into an OpenTelemetryConfig. It logs and
 * returns null, rather than throwing, when the file is absent or cannot be parsed.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.appdynamics.opentelemetry.config.OpenTelemetryConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;

public class OpenTelemetryConfigManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger(OpenTelemetryConfigManager.class.getName());

    /**
     * A relative path resolves against the working directory, as java.io.File does.
     */
    private final String configFilePath;

    public OpenTelemetryConfigManager(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    // Null when the file is missing, empty or unreadable; the SDK then sets up no exporter.
    public OpenTelemetryConfig readOpenTelemetryConfig() {
        File file = new File(configFilePath);
        if (!file.isFile()) {
            logger.warn("OpenTelemetry config file not found: " + file.getAbsolutePath());
            return null;
        }
        // The root node maps to OpenTelemetryConfig, so the file's top-level keys must match that
        // class's fields.
        Yaml yaml = new Yaml(new Constructor(OpenTelemetryConfig.class, new LoaderOptions()));
        // The config classes have getters only, so SnakeYAML writes their fields.
        yaml.setBeanAccess(BeanAccess.FIELD);
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            OpenTelemetryConfig config = yaml.load(reader);
            logger.info("OpenTelemetry config read from " + file.getAbsolutePath());
            return config;
        } catch (Exception e) {
            logger.error("Cannot read OpenTelemetry config file " + file.getAbsolutePath(), e);
            return null;
        }
    }
}
