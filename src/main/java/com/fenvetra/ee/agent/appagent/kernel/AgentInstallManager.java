/*
 * Holds the directories, version, node directory name and registration flags of an installed
 * agent. The constructor sets the install, base and conf paths, then passes itself to
 * AgentInstallManagerHelper.setupJavaSpecificInfo. That helper calls back through the setters to
 * fill in the runtime directory, node directory name, data pipeline flag and whether the runtime
 * directory was configured. The runtime conf directory is derived only after that call returns, so
 * it depends on the state the helper leaves behind. getAgentLogDirectory builds its path from the
 * runtime directory each time it is called.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

public class AgentInstallManager implements IAgentInstallManager {

    /**
     * Starts as a console logger from the helper, and resetLoggerToLog4jLogger replaces it later.
     * The field is static, so the replacement affects every instance and also the helper's own
     * messages, which log through this field.
     */
    protected static ILogger logger = AgentInstallManagerHelper.getAgentInstallManagerLogger();

    private final AgentType agentType;

	private final String baseDir;

	private final String installDir;
    
    private String nodeDirName;
    
    private String agentRuntimeDir;

    private boolean nodeNameSet;

    private String agentVersion;

    private final AgentDirectoryResolver directoryResolver;

    private boolean dataPipelineEnabled;

    private final String confDirectory;
    private final String baseConfDirectory;
    private final String agentRuntimeConfDirectory;
    private boolean agentRuntimeDirConfigured;

    /**
     * Static, and assigned by each constructor from the helper's result, so the most recently
     * constructed instance decides what isUnableToRegister returns on all instances.
     */
    private static boolean unableToRegister;

    public AgentInstallManager(String version,
                               String installDir,
                               AgentType agentType,
                               ISelfServiceNameProvider selfServiceNameResolver,
                               AgentDirectoryResolver directoryResolver,
                               String baseDir) {
        this.agentVersion = version;
        this.installDir = installDir;
        this.agentType = agentType;
		this.baseDir = baseDir;
        // Both conf paths must be assigned before the helper call below, because runResolver reads
        // them to locate the install-level and base-level controller-info.xml files.
        this.baseConfDirectory = baseDir + File.separator + "conf";
        this.confDirectory = directoryResolver.getConfDir(installDir + File.separator + "conf");
        this.directoryResolver = directoryResolver;
        unableToRegister = AgentInstallManagerHelper.setupJavaSpecificInfo(this, installDir, selfServiceNameResolver, baseDir);
        // if agentruntime dir is not configured, log directory and conf directory
        // can be the same
        agentRuntimeConfDirectory = agentRuntimeDirConfigured ? agentRuntimeDir + File.separator + "conf" : confDirectory;
        System.out.println("Agent runtime conf directory set to " + agentRuntimeConfDirectory);
        logger.info("Agent runtime conf directory set to " + agentRuntimeConfDirectory);
    }

	@Override
	public AgentType getAgentType() {
		return this.agentType;
	}

    public String getAgentDescription() {
        // Asks the current agent delegate on every call; the description is not stored here.
        return AgentDelegateFactory.getAgentDelegate().getAgentDescription();
    }

    public void setNodeDirName(String nodeDirName) {
        this.nodeDirName = nodeDirName;
	}

    @Override
    public String getNodeDirName() {
        return this.nodeDirName;
    }

    public void setAgentRuntimeDir(String agentRuntimeDir) {
        this.agentRuntimeDir = agentRuntimeDir;
    }

    @Override
    public String getAgentRuntimeDir() {
        return this.agentRuntimeDir;
    }

    @Override
	public String getInstallDir() {
		return this.installDir;
	}

    @Override

	public String getBaseDir() {
		return this.baseDir;
	}

    @Override
	public String getBaseConfDirectory() {
		return this.baseConfDirectory;
	}

    @Override
    public String getConfDirectory() { return this.confDirectory; }

    @Override
    public boolean isDataPipelineEnabled() {
        return dataPipelineEnabled;
    }

    public void setDataPipelineEnabled(boolean dataPipelineEnabled) {
        this.dataPipelineEnabled = dataPipelineEnabled;
    }

    @Override
    public String getAgentLogDirectory(String nodeDirName) {
        // Starts from the runtime directory plus "logs", lets the resolver rewrite it, then
        // appends the node name unless the path already ends with it. For example, /rt and web1
        // give /rt/logs/web1 when the resolver leaves the path unchanged. An empty node name
        // always matches endsWith, so nothing is appended in that case.
        String logsDirectory = agentRuntimeDir + File.separator + "logs";
        logsDirectory = directoryResolver.getLogDir(logsDirectory);
        if (!logsDirectory.endsWith(nodeDirName)) {
            logsDirectory = logsDirectory + File.separator + nodeDirName;
        }
        return logsDirectory;
    }

    public void setNodeNameSet(boolean nodeNameSet) {
        this.nodeNameSet = nodeNameSet;
    }

	@Override
	public boolean isNodeNameSet() {
        return nodeNameSet;
    }

    @Override
    public void setNodeName(String nodeName) {
        // Delegates to the helper, which sanitizes the name (or falls back to the host name) and
        // updates both nodeDirName and nodeNameSet.
        AgentInstallManagerHelper.initNodeDir(this, nodeName);
    }

    @Override
	public String getVersion() {
    	return agentVersion;    	
    }

    @Override
    public synchronized void resetLoggerToLog4jLogger() {
    	logger = ADLoggerFactory.getLogger("com.fenvetra.AgentInstallManager");
    }

    @Override
    public boolean isUnableToRegister() {
        return unableToRegister;
    }

    @Override
    public IAgentDirectoryResolver getAgentDirectoryResolver() {
        return this.directoryResolver;
    }

    @Override
    public void setAgentRuntimeDirConfigured(boolean agentRuntimeDirConfigured) {
        this.agentRuntimeDirConfigured = agentRuntimeDirConfigured;
    }

    @Override
    public String getRuntimeConfDirectory() {
        return this.agentRuntimeConfDirectory;
    }
}
