package com.fenvetra.ee.agent.appagent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * The agent's entry point, named by the jar manifest's Premain-Class.
 */
public class AgentEntryPoint {

    private AgentEntryPoint() {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    /**
     * The folder that holds the agent jar (or the class folder itself when not run from a jar).
     */
    public static String getBaseInstallDirectory() {
        CodeSource codeSource = AgentEntryPoint.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            return new File(System.getProperty("user.dir")).getAbsolutePath();
        }
        File location;
        try {
            location = new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            location = new File(codeSource.getLocation().getPath());
        }
        File baseDir = location.isDirectory() ? location : location.getParentFile();
        return baseDir.getAbsolutePath();
    }
}
