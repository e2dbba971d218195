/*
 * Builds the controller address and the node's registration text once, in the constructor, from
 * the resolved controller-info.xml files, then posts plain-text bodies to that controller over
 * HTTP. start registers at once and schedules a retry every 10 seconds that acts only while active
 * is false. Each registration attempt sets active, and any failed post clears it, so a lost
 * controller leads to re-registration on the next retry. MetricService reads active to decide
 * whether to report, and both it and EventService send through post.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManagerHelper;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP to the controller of controller-info.xml; registers the node, retrying while unanswered.
 */
public class ConfigurationChannel implements IConfigurationChannel {

    private static final IADLogger logger = ADLoggerFactory.getLogger(ConfigurationChannel.class.getName());
    /**
     * Used for the failure warnings in send, which repeat on every retry while the controller is
     * down.
     */
    private static final IADLogger failureLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 60000L);
    private static final long REGISTRATION_RETRY_IN_SECONDS = 10;

    private final IConfigManager configManager;
    private final IConfigurationContext configurationContext;
    private final String controllerUrl;
    private final String registration;
    /**
     * Volatile because the scheduler thread and callers of post write it, while
     * isControllerCommunicationActive reads it from any thread.
     */
    private volatile boolean active;

    public ConfigurationChannel(IAgentInstallManager installManager, IConfigManager configManager,
                                ILifeCycleManager lifeCycleManager) {
        this.configManager = configManager;
        // Lambda for the single-method context interface, returning the life-cycle manager passed
        // in here.
        this.configurationContext = () -> lifeCycleManager;
        FullAgentRegistrationInfoResolver resolver = new FullAgentRegistrationInfoResolver(logger,
                null,
                installManager.getConfDirectory() + File.separator + "controller-info.xml",
                installManager.getBaseConfDirectory() + File.separator + "controller-info.xml",
                AgentInstallManagerHelper.getAdGlobalControllerConfigFileName(installManager.getBaseDir()));
        resolver.run();
        AgentRegistrationInfo info = resolver.getAgentRegistrationInfo();
        String host = StringOperations.isEmpty(info.getControllerHost()) ? "localhost" : info.getControllerHost();
        controllerUrl = "http://" + host + ":" + info.getControllerPort();
        String node = StringOperations.isEmpty(info.getApplicationComponentNodeName())
                ? installManager.getNodeDirName() : info.getApplicationComponentNodeName();
        // Example: application shop, tier web and no node name give three lines: application=shop,
        // tier=web and node=<node directory name>.
        registration = "application=" + info.getApplicationName() + "\ntier=" + info.getTierName() + "\nnode=" + node;
    }

    public void start(IAgentScheduledExecutorService scheduler) {
        register();
        // With a fixed delay, a slow send (up to 2 s to connect plus 5 s to read) pushes the next
        // attempt back instead of overlapping it.
        scheduler.scheduleWithFixedDelay(() -> {
            if (!active) {
                register();
            }
        }, REGISTRATION_RETRY_IN_SECONDS, REGISTRATION_RETRY_IN_SECONDS, AgentTimeUnit.SECONDS);
    }

    private void register() {
        active = send("/register", registration);
        // Newlines become spaces so the registration logs on one line.
        logger.info(active ? "Node registered with the controller at " + controllerUrl + " (" + registration.replace('\n', ' ') + ")"
                : "Controller at " + controllerUrl + " did not answer the registration; retrying");
    }

    @Override
    public boolean isControllerCommunicationActive() {
        return active;
    }

    @Override
    public boolean post(String path, String body) {
        boolean sent = send(path, body);
        if (!sent) {
            active = false; // register again
        }
        return sent;
    }

    /**
     * Returns true only on HTTP 200. Any other code, including other 2xx codes, and any I/O error
     * give false.
     */
    private boolean send(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(controllerUrl + path).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request and waits for the answer, bounded by the read
            // timeout.
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_OK) {
                return true;
            }
            failureLogger.warn("Controller answered " + code + " to POST " + path);
        } catch (IOException e) {
            failureLogger.warn("Controller at " + controllerUrl + " does not answer POST " + path + ": " + e);
        }
        return false;
    }

    public IConfigurationContext getConfigurationContext() {
        return configurationContext;
    }

    public boolean isMarkNodeAsHistorical() {
        // Reads node property mark-node-historical through the config manager, with false passed
        // as the fallback.
        return StringOperations.safeParseBoolean(configManager.getNodeProperty("mark-node-historical"), false);
    }

    public void markNodeHistorical() {
        // Goes through post, so a failure also clears active and the scheduled retry registers
        // again. The outcome is printed to stdout, not logged.
        if (post("/historical", registration)) {
            System.out.println("Node marked historical at the controller: " + registration.replace('\n', ' '));
        } else {
            System.out.println("Controller did not answer; node not marked historical");
        }
    }
}
