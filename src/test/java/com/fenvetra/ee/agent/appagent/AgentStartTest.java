/*
 * Starts the agent once for the class from a temporary install whose controller-info.xml points at
 * a local HTTP server. That server records each request as method, path and body. The tests then
 * check the node's log file, registration, running services, and a shutdown that posts metrics and
 * a historical notice. A third test builds separate install managers to check how the node
 * directory is named when no node name is given.
 */
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.AppDynamicsShutdownHook;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentStartTest {

    @TempDir
    static Path dir;
    static HttpServer controller;
    /**
     * Copy-on-write because the server's handler threads add entries while test threads read them.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startAgentWithController() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below for the
        // config.
        controller = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        controller.createContext("/", exchange -> {
            // Each request is stored as one string of method, path and body separated by spaces,
            // the form the assertions match.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        controller.start();
        Path base = writeConf(dir.resolve("agent"), "n1", controller.getAddress().getPort());
        Files.writeString(base.resolve("conf/agent.properties"), "metric-report-interval-in-seconds=1\n");
        // Runs the agent start-up in this JVM; later tests reach its objects through
        // LifeCycleManager.getInjector().
        AgentEntryPoint.start(base.toString(), null);
    }

    @AfterAll
    static void stopController() {
        controller.stop(0);
    }

    static Path writeConf(Path base, String node, int port) throws Exception {
        Files.createDirectories(base.resolve("conf"));
        Files.writeString(base.resolve("conf/controller-info.xml"), "<controller-info><controller-host>localhost</controller-host>"
                + "<controller-port>" + port + "</controller-port><application-name>A</application-name>"
                + "<tier-name>T</tier-name><node-name>" + node + "</node-name></controller-info>");
        return base;
    }

    @Test
    void startLogsIntoNodeDirectoryRegistersAndRunsServices() {
        // Logs go under logs/<node name> inside the install directory.
        assertTrue(Files.isRegularFile(dir.resolve("agent/logs/n1/agent.log")));
        assertTrue(requests.contains("POST /register application=A\ntier=T\nnode=n1"), requests.toString());
        ILifeCycleManager lifeCycleManager = LifeCycleManager.getInjector().get(ILifeCycleManager.class);
        assertTrue(lifeCycleManager.getRunningServices().get("SnapshotService") instanceof IShutdownHook);
        assertTrue(lifeCycleManager.getRunningServices().containsKey("DynamicServiceManager"));
    }

    @Test
    void shutdownFlushesMetricsAndMarksNodeHistorical() {
        ConfigurationChannel channel = LifeCycleManager.getInjector().get(ConfigurationChannel.class);
        // Dropped so that only requests sent by the shutdown hook are checked.
        requests.clear();
        // Calls the hook's run directly on this thread.
        new AppDynamicsShutdownHook(channel, true, true).run();
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /metrics")), requests.toString());
        assertTrue(requests.contains("POST /historical application=A\ntier=T\nnode=n1"), requests.toString());
    }

    @Test
    void nodeDirectoryFallsBackToHostNameOrUsesAutoPrefix() throws Exception {
        // An empty node name, so no name is configured.
        Path base = writeConf(dir.resolve("other"), "", 1);
        AgentInstallManager hostNamed = newInstallManager(base);
        // Without a node name, the directory is the host name with unsafe characters replaced by
        // '_'.
        assertEquals(FileUtil.sanitizeToValidFilePath(InetAddress.getLocalHost().getHostName()), hostNamed.getNodeDirName());
        assertFalse(hostNamed.isNodeNameSet());
        // With an auto node prefix, the name becomes "p_" plus 36 hex digits and hyphens, and
        // counts as set.
        System.setProperty("appdynamics.agent.auto.node.prefix", "p");
        try {
            AgentInstallManager prefixed = newInstallManager(base);
            assertTrue(prefixed.getNodeDirName().matches("p_[0-9a-f-]{36}"), prefixed.getNodeDirName());
            assertTrue(prefixed.isNodeNameSet());
        } finally {
            // Cleared so neither property reaches other tests in this JVM; the node name property
            // is cleared as well.
            System.clearProperty("appdynamics.agent.auto.node.prefix");
            System.clearProperty("appdynamics.agent.nodeName");
        }
    }

    private static AgentInstallManager newInstallManager(Path base) {
        return new AgentInstallManager("1", base.toString(), AgentType.APP_AGENT, null,
                new AgentDirectoryResolver(new SysOutLogger("test")), base.toString());
    }
}
