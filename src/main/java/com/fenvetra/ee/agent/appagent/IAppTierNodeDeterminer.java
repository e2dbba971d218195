package com.fenvetra.ee.agent.appagent;

import java.util.Collection;

/**
 * Lets another program find the application, tier and node names an agent installation would use.
 */
public interface IAppTierNodeDeterminer {

    void setControllerConfigFile(String controllerConfigFile);

    /**
     * @return application, tier and node name, in that order
     */
    String[] getAppTierNode();

    boolean isCompatibleWithJavaAgent(String javaAgentVersion);

    Object executeGenericFunction(String functionName, Object... args) throws UnsupportedOperationException;

    boolean supportsBootstrapClassPath();

    Collection<ModifiedClassDefinition> getModifiedClassDefinitions();

    boolean supportsDottedJavaAgentVersion();
}
