/*
 * An immutable value that holds the application, tier and node names, the runtime directory and
 * the controller host and port. The constructor sets every field once, and the getters only read
 * them afterwards. toString puts all of them on one line for logging.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * What the agent registers with; a name or directory that is not configured is null.
 */
public class AgentRegistrationInfo {

    private final String applicationName;
    private final String tierName;
    private final String applicationComponentNodeName;
    private final String agentRuntimeDir;
    private final String controllerHost;
    private final int controllerPort;

    /**
     * Stores the values as given, with no checks. A null name stays null, and the port is kept as
     * it is, even when it is 0 or negative.
     */
    public AgentRegistrationInfo(String applicationName, String tierName, String applicationComponentNodeName,
                                 String agentRuntimeDir, String controllerHost, int controllerPort) {
        this.applicationName = applicationName;
        this.tierName = tierName;
        this.applicationComponentNodeName = applicationComponentNodeName;
        this.agentRuntimeDir = agentRuntimeDir;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getTierName() {
        return tierName;
    }

    public String getApplicationComponentNodeName() {
        return applicationComponentNodeName;
    }

    // null: use the install directory
    public String getAgentRuntimeDir() {
        return agentRuntimeDir;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    // 0 when none is configured
    public int getControllerPort() {
        return controllerPort;
    }

    @Override
    public String toString() {
        // Null fields print as "null", so a missing host with the default port shows as
        // "controller=null:0".
        return "AgentRegistrationInfo[application=" + applicationName + ", tier=" + tierName
                + ", node=" + applicationComponentNodeName + ", agentRuntimeDir=" + agentRuntimeDir
                + ", controller=" + controllerHost + ":" + controllerPort + "]";
    }
}
