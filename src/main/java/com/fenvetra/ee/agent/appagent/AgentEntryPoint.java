/*
 * Starts the agent in the JVM, either before main or when attached later, and keeps any start
 * failure away from the application. start builds the install manager from the folder that holds
 * the agent and points logging at the node's log folder. It then starts the lifecycle manager and
 * uses its injector to load either the real or the no-op OpenTelemetry SDK, start bytecode
 * instrumentation and register a shutdown hook. The order matters: logging is configured before
 * the first log line, and the injector is read only after the lifecycle manager has started.
 */
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManagerHelper;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.AppDynamicsShutdownHook;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.security.CodeSource;

public class AgentEntryPoint {

    private static final IADLogger logger = ADLoggerFactory.getLogger(AgentEntryPoint.class.getName());

    private AgentEntryPoint() {
    }

    // Nothing the start throws reaches the application.
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        try {
            start(getBaseInstallDirectory(), instrumentation);
        } catch (Throwable t) {
            System.out.println("Agent could not start; the application runs without it: " + t);
            ThreadUtil.printStackTrace(t);
        }
    }

    /**
     * Runs when the agent is attached to an already running JVM, and takes the same path as
     * premain, including its catch-all.
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        premain(agentArgs, instrumentation);
    }

    static void start(String baseDir, Instrumentation instrumentation) {
        // Null when the package manifest gives no version; the install manager then gets
        // "unknown".
        String version = AgentEntryPoint.class.getPackage().getImplementationVersion();
        AgentInstallManager installManager = new AgentInstallManager(version != null ? version : "unknown", baseDir,
                AgentType.APP_AGENT, new ISelfServiceNameProvider() {
                },
                new AgentDirectoryResolver(AgentInstallManagerHelper.getAgentInstallManagerLogger()), baseDir);
        AgentProperties.getInstance().setInstallManager(installManager);

        // The log directory is set before the logger is reset and before the first logger call, so
        // start-up messages go to this node's log.
        String logDirectory = installManager.getAgentLogDirectory(installManager.getNodeDirName());
        ADLoggerFactory.setLogDirectory(logDirectory);
        installManager.resetLoggerToLog4jLogger();
        System.out.println("Agent log: " + new File(logDirectory, "agent.log").getAbsolutePath());
        logger.info("Agent " + version + " starting in " + baseDir + ", node directory " + installManager.getNodeDirName());

        new LifeCycleManager(installManager).start();
        ServiceComponent injector = LifeCycleManager.getInjector();
        IConfigManager config = injector.get(IConfigManager.class);

        // otel-enabled is read with a default of true, so the SDK loads unless the node property
        // turns it off. Its configuration is looked up through the runtime and regular conf
        // folders.
        if (setting(config, "otel-enabled", true)) {
            injector.getOpenTelemetryModule().loadOtelSdk(
                    new ConfigFileLocator(installManager.getRuntimeConfDirectory(), installManager.getConfDirectory()));
        } else {
            injector.getOpenTelemetryModule().loadNoopOtelSdk();
        }

        // A failed instrumentation start is only logged, so the shutdown hook is still registered
        // and start still finishes.
        try {
            new BCIEngineService(instrumentation, injector).start();
        } catch (Throwable t) {
            logger.error("BCI engine did not start", t);
        }

        // cron-vm-enabled and reuse-node-name are read with a default of false. The hook runs on a
        // named thread when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(new AppDynamicsShutdownHook(injector.get(ConfigurationChannel.class),
                setting(config, "cron-vm-enabled", false), setting(config, "reuse-node-name", false)), "AgentShutdownHook"));
        logger.info("Agent started");
    }

    private static boolean setting(IConfigManager config, String key, boolean defaultValue) {
        return StringOperations.safeParseBoolean(config.getNodeProperty(key), defaultValue);
    }

    // The folder that holds the agent jar (or the class folder when not run from a jar).
    public static String getBaseInstallDirectory() {
        CodeSource codeSource = AgentEntryPoint.class.getProtectionDomain().getCodeSource();
        // Without a code source or its location, the working directory is used instead.
        if (codeSource == null || codeSource.getLocation() == null) {
            return new File(System.getProperty("user.dir")).getAbsolutePath();
        }
        File location;
        try {
            // toURI decodes escaped characters such as %20 in the path. If the URL can't be
            // converted that way, its raw path is used.
            location = new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            location = new File(codeSource.getLocation().getPath());
        }
        // A jar location gives its parent folder, for example /opt/agent/agent.jar gives
        // /opt/agent. A class folder is used as it is.
        File baseDir = location.isDirectory() ? location : location.getParentFile();
        return baseDir.getAbsolutePath();
    }
}
