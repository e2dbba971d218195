package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

/**
 * Agent-wide properties.
 */
public interface IAgentProperties {

    IAgentInstallManager getInstallManager();

    String getAgentRuntimeDir();
}
