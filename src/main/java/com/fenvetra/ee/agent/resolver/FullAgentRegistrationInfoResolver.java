package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * Resolves the registration info from controller-info.xml candidates (install conf, base conf,
 * global; the global one may be null) and system properties.
 */
public class FullAgentRegistrationInfoResolver {

    private final ILogger logger;
    private final ISelfServiceNameProvider selfServiceNameProvider;
    private final String controllerConfigFile;
    private final String globalControllerConfigFile;
    private final String adGlobalControllerConfigFile;

    public FullAgentRegistrationInfoResolver(ILogger logger,
                                             ISelfServiceNameProvider selfServiceNameProvider,
                                             String controllerConfigFile,
                                             String globalControllerConfigFile,
                                             String adGlobalControllerConfigFile) {
        this.logger = logger;
        this.selfServiceNameProvider = selfServiceNameProvider;
        this.controllerConfigFile = controllerConfigFile;
        this.globalControllerConfigFile = globalControllerConfigFile;
        this.adGlobalControllerConfigFile = adGlobalControllerConfigFile;
    }

    public void run() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    public AgentRegistrationInfo getAgentRegistrationInfo() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    public boolean isUnableToRegister() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }

    public boolean isDataPipelineEnabled() {
        throw new UnsupportedOperationException("The agent starts: directories, node name, controller-info.xml, agent log, controller channel, shutdown hook");
    }
}
