/*
 * Resolves the agent's configuration and log directories from named system properties, falling
 * back to the default the caller passes in. Both public getters go through getDynamicDirectory,
 * which reads the property and then hands the chosen path to logAgentDirectory. That method
 * reports the path to standard output and the agent logger, resolved against the JVM working
 * directory where possible.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.IAgentDirectoryResolver;
import com.fenvetra.ee.util.io.PathResolver;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.IOException;

/**
 * Resolves the conf and logging directory paths for the agent, via system properties
 * or defaults.
 */
public class AgentDirectoryResolver implements IAgentDirectoryResolver {

  private ILogger logger = null;
  private static final String USER_DIR = "user.dir";

  public AgentDirectoryResolver(ILogger agentLogger) {
    this.logger = agentLogger;
  }

  @Override
  public String getConfDir(String defaultConfDir) {
    return getDynamicDirectory("appdynamics.agent.conf.dir", defaultConfDir, "conf");
  }

  @Override
  public String getLogDir(String defaultLogsDir) {
    return getDynamicDirectory("appdynamics.agent.logs.dir", defaultLogsDir, "logging");
  }

  private String getDynamicDirectory(String key, String def, String type) {
    try {
      // An unset property yields def, so a null def with no property set returns null; the catch
      // also covers anything thrown while logging the path.
      String directory = System.getProperty(key,def);
      logAgentDirectory(directory, type);
      return directory;
    } catch (Exception e) {
      System.out.println("Error in getting agent " + key + " directory from system property (" + key + "), returning" +
          "default directory " + def + ". Error message " + e.getMessage());
      logger.warn("Error in getting agent " + key + " directory from system property (" + key + "), returning" +
          "default directory " + def + ". Error message " + e.getMessage());
      // On failure the caller still gets its own default, so resolution never throws out of this
      // method.
      return def;
    }
  }

  private void logAgentDirectory(String directory, String type) {
    try {
      // The path is resolved relative to user.dir, and that resolution runs separately for stdout
      // and for the logger.
      System.out.println("Agent " + type + " directory set to [" + PathResolver.getResolvedAndValidatedPathOnDisk(System.getProperty(USER_DIR), directory) + "]");
      logger.info("Agent " + type + " directory set to [" + PathResolver.getResolvedAndValidatedPathOnDisk(System.getProperty(USER_DIR), directory) + "]");
    } catch (IOException e) {
      // If resolution throws IOException, the unresolved path is reported as given.
      System.out.println("Agent " + type + " directory set to [" + directory + "]");
      logger.info("Agent " + type + " directory set to [" + directory + "]");
    }
  }

}
