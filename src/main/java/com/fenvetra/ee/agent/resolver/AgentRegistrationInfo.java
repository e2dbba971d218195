package com.fenvetra.ee.agent.resolver;

/**
 * What the agent registers with: its node name and runtime directory.
 */
public class AgentRegistrationInfo {

    private final String applicationComponentNodeName;
    private final String agentRuntimeDir;

    public AgentRegistrationInfo(String applicationComponentNodeName, String agentRuntimeDir) {
        this.applicationComponentNodeName = applicationComponentNodeName;
        this.agentRuntimeDir = agentRuntimeDir;
    }

    /**
     * @return the node name, or null when none is configured
     */
    public String getApplicationComponentNodeName() {
        return applicationComponentNodeName;
    }

    /**
     * @return the configured runtime directory, or null to use the install directory
     */
    public String getAgentRuntimeDir() {
        return agentRuntimeDir;
    }

    @Override
    public String toString() {
        return "AgentRegistrationInfo[node=" + applicationComponentNodeName + ", agentRuntimeDir=" + agentRuntimeDir + "]";
    }
}
