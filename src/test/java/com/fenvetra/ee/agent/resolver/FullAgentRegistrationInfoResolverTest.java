/*
 * Tests how FullAgentRegistrationInfoResolver merges registration settings from three
 * controller-info files and a system property, and when it flags that the agent cannot register.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.SysOutLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FullAgentRegistrationInfoResolverTest {

    /**
     * Wraps the elements in a controller-info root and returns the path as text.
     */
    private static String write(Path dir, String name, String elements) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, "<controller-info>" + elements + "</controller-info>");
        return file.toString();
    }

    /**
     * Takes exactly three paths, in order, with null for an absent one; results are read only
     * after run().
     */
    private static FullAgentRegistrationInfoResolver run(String... files) {
        FullAgentRegistrationInfoResolver r = new FullAgentRegistrationInfoResolver(new SysOutLogger("test"), null, files[0], files[1], files[2]);
        r.run();
        return r;
    }

    @Test
    void laterFileFillsGapsPropertyWinsAndMissingNamesBlockRegistration(@TempDir Path dir) throws Exception {
        String install = write(dir, "install.xml", "<application-name>A</application-name><tier-name></tier-name>");
        String base = write(dir, "base.xml", "<application-name>B</application-name><tier-name>T</tier-name>"
                + "<controller-host>localhost</controller-host><controller-port>8090</controller-port>"
                + "<data-pipeline-enabled>true</data-pipeline-enabled>");
        System.setProperty("appdynamics.agent.nodeName", "fromProperty");
        try {
            // The first file's application A beats B, its empty tier is filled with T from the
            // second, host and port come from the second, and no runtime dir is set.
            FullAgentRegistrationInfoResolver r = run(install, base, null);
            AgentRegistrationInfo info = r.getAgentRegistrationInfo();
            assertEquals("A", info.getApplicationName());
            assertEquals("T", info.getTierName());
            assertEquals("fromProperty", info.getApplicationComponentNodeName());
            assertEquals("localhost:8090", info.getControllerHost() + ":" + info.getControllerPort());
            assertNull(info.getAgentRuntimeDir());
            assertTrue(r.isDataPipelineEnabled());
            assertFalse(r.isUnableToRegister());
        } finally {
            // Cleared in finally so the node name never reaches later tests.
            System.clearProperty("appdynamics.agent.nodeName");
        }
        // The install file plus a third path that does not exist leaves tier and host unset, which
        // blocks registration.
        assertTrue(run(install, null, dir.resolve("missing.xml").toString()).isUnableToRegister());
        String noHost = write(dir, "nohost.xml", "<application-name>A</application-name><tier-name>T</tier-name><controller-port>8090</controller-port>");
        // Names and port without a controller host also block registration.
        assertTrue(run(noHost, null, null).isUnableToRegister());
    }
}
