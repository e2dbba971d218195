package com.appdynamics.apm.appagent.api;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

/**
 * Entry to the agent's services for code that runs inside the application, such as injected
 * page writers.
 */
public class AgentDelegate {

    /**
     * Decides whether the end-user monitoring header and footer go into the current page.
     */
    public interface EndUserMonitoringDelegate {

        boolean doInjectHeader();

        boolean doInjectFooter();
    }

    public AgentDelegate() {
    }

    public String getAgentDescription() {
        IAgentInstallManager installManager = AgentProperties.getInstance().getInstallManager();
        String version = installManager == null ? null : installManager.getVersion();
        return "Java agent " + (version == null ? "(unknown version)" : version)
                + " on Java " + System.getProperty("java.version");
    }

    public static EndUserMonitoringDelegate getEndUserMonitoringDelegate() {
        throw new UnsupportedOperationException("End-user monitoring: JSP header and footer injection, the EUM filter, Weblogic filter registration");
    }
}
