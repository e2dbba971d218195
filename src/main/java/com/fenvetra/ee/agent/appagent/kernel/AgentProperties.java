/*
 * Keeps one shared properties object that holds the install manager. The start code sets the
 * manager, and other threads read it later through this object.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;

/**
 * The agent-wide properties; the start sets the install manager.
 */
public final class AgentProperties implements IAgentProperties {

    private static final AgentProperties INSTANCE = new AgentProperties();

    /**
     * Volatile, so a manager set on the start thread is seen by threads that read it later.
     */
    private volatile IAgentInstallManager installManager;

    private AgentProperties() {
    }

    public static AgentProperties getInstance() {
        return INSTANCE;
    }

    public void setInstallManager(IAgentInstallManager installManager) {
        this.installManager = installManager;
    }

    @Override
    public IAgentInstallManager getInstallManager() {
        return installManager;
    }

    // Null before the install manager is set.
    public String getAgentRuntimeDir() {
        // Reads the field once into a local, so the null check and the call use the same manager
        // even if it is set at the same moment.
        IAgentInstallManager manager = installManager;
        return manager == null ? null : manager.getAgentRuntimeDir();
    }
}
