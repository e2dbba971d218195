/*
 * Exposes the install manager, which supplies the agent's directories.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

public interface IAgentProperties {

    IAgentInstallManager getInstallManager();
}
