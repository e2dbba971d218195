package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;

import java.util.Collection;

/**
 * Determines application, tier and node names from the agent installation under a base directory.
 */
public class AppTierNodeDeterminerDelegate implements IAppTierNodeDeterminer {

    private final String baseInstallDirectory;

    public AppTierNodeDeterminerDelegate(String baseInstallDirectory) {
        this.baseInstallDirectory = baseInstallDirectory;
    }

    @Override
    public void setControllerConfigFile(String controllerConfigFile) {
        throw new UnsupportedOperationException("App/tier/node determination for another program");
    }

    @Override
    public String[] getAppTierNode() {
        throw new UnsupportedOperationException("App/tier/node determination for another program");
    }

    @Override
    public boolean isCompatibleWithJavaAgent(String javaAgentVersion) {
        throw new UnsupportedOperationException("App/tier/node determination for another program");
    }

    @Override
    public Object executeGenericFunction(String functionName, Object... args) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("App/tier/node determination for another program");
    }

    @Override
    public boolean supportsBootstrapClassPath() {
        throw new UnsupportedOperationException("App/tier/node determination for another program");
    }

    @Override
    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions() {
        throw new UnsupportedOperationException("App/tier/node determination for another program");
    }

    @Override
    public boolean supportsDottedJavaAgentVersion() {
        throw new UnsupportedOperationException("App/tier/node determination for another program");
    }
}
