package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Resolves the agent's conf and log directories, given their defaults.
 */
public interface IAgentDirectoryResolver {

    String getConfDir(String defaultConfDir);

    String getLogDir(String defaultLogsDir);
}
