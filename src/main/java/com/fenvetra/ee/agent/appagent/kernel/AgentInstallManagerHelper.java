/*
 * Supports AgentInstallManager while it is being constructed. It resolves registration info from
 * up to three controller-info.xml locations, then writes the runtime directory, node directory
 * name and data pipeline flag back into the manager through its setters. setupJavaSpecificInfo
 * fixes the order: auto node prefix property first, then resolution, runtime directory, node
 * directory and finally the data pipeline flag. All logging goes through the manager's static
 * logger, so swapping that logger changes where these messages go.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class AgentInstallManagerHelper {

    private AgentInstallManagerHelper() {
    }

    public static SysOutLogger getAgentInstallManagerLogger() {
        return new SysOutLogger("AgentInstallManager");
    }

    private static FullAgentRegistrationInfoResolver runResolver(AgentInstallManager agentInstallManager,
                                                                 ISelfServiceNameProvider selfServiceNameProvider, String baseDir) {
        // The install-level and base-level paths come from directories the manager assigns in its
        // constructor before calling the helper, so this must not run earlier than that.
        String controllerConfigFile = agentInstallManager.getConfDirectory() +
                File.separator + "controller-info.xml";

        String globalControllerConfigFile = agentInstallManager.getBaseConfDirectory() +
                File.separator + "controller-info.xml";

        String adGlobalControllerConfigFile = getAdGlobalControllerConfigFileName(baseDir);

        FullAgentRegistrationInfoResolver resolver = new FullAgentRegistrationInfoResolver(AgentInstallManager.logger,
                selfServiceNameProvider,
                controllerConfigFile,
                globalControllerConfigFile,
                adGlobalControllerConfigFile);
        resolver.run();
        return resolver;
    }

    public static String getAdGlobalControllerConfigFileName(String baseDir) {
        // The environment variable takes precedence, and the system property is consulted only
        // when the variable is unset.
        String globalConfigDir = SystemUtils.getenv("APPDYNAMICS_GLOBAL_CONFIG_DIR");
        if (globalConfigDir == null) { // Check if the java property is set instead
            globalConfigDir = SystemUtils.getProperty("appdynamics.global.config.dir");
        }

        String adGlobalControllerConfigFile;
        if (globalConfigDir != null) {
            adGlobalControllerConfigFile =
                    globalConfigDir + File.separator + "controller-info.xml";
        } else {
            // With neither setting present, the file is looked for in a conf folder two levels
            // above baseDir; for example, /opt/ad/agent/ver gives
            // /opt/ad/conf/controller-info.xml. A baseDir with fewer than two parents, such as the
            // relative a/b, leaves the result null.
            adGlobalControllerConfigFile = null;
            File baseDirectoryParent = new File(baseDir).getParentFile();
            if (baseDirectoryParent != null) {
                baseDirectoryParent = baseDirectoryParent.getParentFile();
                if (baseDirectoryParent != null) {
                    adGlobalControllerConfigFile = baseDirectoryParent.getAbsolutePath() +
                            File.separator + "conf" + File.separator + "controller-info.xml";
                }
            }
        }
        return adGlobalControllerConfigFile;
    }

    protected static void initAgentRuntimeDir(AgentInstallManager agentInstallManager,
                                              AgentRegistrationInfo registrationInfo,
                                              String installDir) {

        // Uses the runtime directory from the registration info when it has one, otherwise the
        // install directory.
        agentInstallManager.setAgentRuntimeDir(
                registrationInfo.getAgentRuntimeDir() != null ?
                        registrationInfo.getAgentRuntimeDir() :
                        installDir
        );

        File agentRuntimeDirFile = new File(agentInstallManager.getAgentRuntimeDir());
        // Creates the directory when it is missing. If mkdirs fails, the IllegalArgumentException
        // propagates through setupJavaSpecificInfo and out of the manager's constructor.
        if (!agentRuntimeDirFile.exists() && !agentRuntimeDirFile.mkdirs()) {
            throw new IllegalArgumentException("Failed to create agent runtime directory " + agentRuntimeDirFile.getPath());
        }
        try {
            agentInstallManager.setAgentRuntimeDir(agentRuntimeDirFile.getCanonicalPath());
            // Only reached when canonicalization succeeds. On IOException the non-canonical path
            // is kept and the configured flag keeps its default of false on a freshly built
            // manager.
            agentInstallManager.setAgentRuntimeDirConfigured(registrationInfo.getAgentRuntimeDir() != null);
        } catch (IOException e) {
            AgentInstallManager.logger.warn("Failed to get canonical path for " + agentRuntimeDirFile);
        }

        AgentInstallManager.logger.info("Agent runtime directory set to [" + agentInstallManager.getAgentRuntimeDir() + "]");
    }

    static void initNodeDir(AgentInstallManager agentInstallManager, String nodeName) {
        // Both branches store a sanitized name, except for the empty string used when the host
        // lookup fails.
        if (StringOperations.isEmpty(nodeName)) {
            try {
                // Fall back to the host name when no node name is given
                String hostName = InetAddress.getLocalHost().getHostName();
                agentInstallManager.setNodeDirName(FileUtil.sanitizeToValidFilePath(hostName));
            } catch (UnknownHostException e) {
                AgentInstallManager.logger.warn("Error in getting host name " + e.getMessage() + ". Logs directory name is set to empty string.");
                agentInstallManager.setNodeDirName("");
            }
        } else {
            agentInstallManager.setNodeDirName(FileUtil.sanitizeToValidFilePath(nodeName));
        }
        // The flag reflects the name that was passed in, not the directory that was chosen, so the
        // host-name fallback still leaves it false.
        agentInstallManager.setNodeNameSet(!StringOperations.isEmpty(nodeName));
        AgentInstallManager.logger.info("Agent node directory set to [" + agentInstallManager.getNodeDirName() + "]");
    }

    private static void setAutoNodePrefixProperty() {
        // When the prefix property is present, every startup overwrites the node name property
        // with the prefix, an underscore and a random UUID; for example, prefix web gives web_
        // followed by the 36-character UUID string.
        String autoNodePrefix = System.getProperty("appdynamics.agent.auto.node.prefix");
        if (autoNodePrefix != null) {
            System.setProperty("appdynamics.agent.nodeName", autoNodePrefix + "_"
                    + UUID.randomUUID().toString());
        }
    }

    static AgentType getAppAgentType() {
        return AgentType.APP_AGENT;
    }

    static boolean setupJavaSpecificInfo(AgentInstallManager agentInstallManager,
                                         String installDir,
                                         ISelfServiceNameProvider selfServiceNameProvider,
                                         String baseDir) {

        // Runs before the resolver is created, so the node name property is already set when
        // resolution starts.
        setAutoNodePrefixProperty();

        FullAgentRegistrationInfoResolver resolver = runResolver(agentInstallManager, selfServiceNameProvider, baseDir);
        boolean unableToRegister = resolver.isUnableToRegister();

        AgentRegistrationInfo registrationInfo = resolver.getAgentRegistrationInfo();

        // An exception from creating the runtime directory stops here, so the node directory and
        // data pipeline flag are never set.
        initAgentRuntimeDir(agentInstallManager, registrationInfo, installDir);

        initNodeDir(agentInstallManager, registrationInfo.getApplicationComponentNodeName());

        agentInstallManager.setDataPipelineEnabled(resolver.isDataPipelineEnabled());

        return unableToRegister;
    }

}
