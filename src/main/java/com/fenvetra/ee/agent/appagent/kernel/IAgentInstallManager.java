package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * Where the agent is installed and runs: its directories, node name and version.
 */
public interface IAgentInstallManager {

    AgentType getAgentType();

    String getNodeDirName();

    String getAgentRuntimeDir();

    String getInstallDir();

    String getBaseDir();

    String getBaseConfDirectory();

    String getConfDirectory();

    String getRuntimeConfDirectory();

    boolean isDataPipelineEnabled();

    String getAgentLogDirectory(String nodeDirName);

    boolean isNodeNameSet();

    void setNodeName(String nodeName);

    String getVersion();

    /**
     * Swaps the console logger for the agent log once that is set up.
     */
    void resetLoggerToLog4jLogger();

    boolean isUnableToRegister();

    IAgentDirectoryResolver getAgentDirectoryResolver();

    void setAgentRuntimeDirConfigured(boolean agentRuntimeDirConfigured);
}
