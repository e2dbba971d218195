/*
 * Gives code running inside the application two things: a text description of the agent and JVM,
 * and a single shared delegate that decides whether a page writer should inject the end-user
 * monitoring header or footer now. The delegate looks up the current transaction monitor's EUM
 * context on every call. Its answers therefore follow the current request and change as that
 * context's injected flags change. It only reads the flags and never sets them.
 */
package com.appdynamics.apm.appagent.api;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;

/**
 * Entry to the agent for code that runs inside the application, such as injected page writers.
 */
public class AgentDelegate {

    public interface EndUserMonitoringDelegate {

        boolean doInjectHeader();

        boolean doInjectFooter();
    }

    // With EUM on for the current request: the header once, then the footer once.
    private static final EndUserMonitoringDelegate EUM_DELEGATE = new EndUserMonitoringDelegate() {
        public boolean doInjectHeader() {
            EndUserDataContext eum = currentEUMContext();
            return eum != null && !eum.isHeaderInjected();
        }

        public boolean doInjectFooter() {
            EndUserDataContext eum = currentEUMContext();
            return eum != null && eum.isHeaderInjected() && !eum.isFooterInjected();
        }
    };

    /**
     * Falls back to "(unknown version)" when no install manager is set or it reports no version.
     */
    public String getAgentDescription() {
        IAgentInstallManager installManager = AgentProperties.getInstance().getInstallManager();
        String version = installManager == null ? null : installManager.getVersion();
        return "Java agent " + (version == null ? "(unknown version)" : version)
                + " on Java " + System.getProperty("java.version");
    }

    public static EndUserMonitoringDelegate getEndUserMonitoringDelegate() {
        return EUM_DELEGATE;
    }

    private static EndUserDataContext currentEUMContext() {
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        IEndUserDataContext eum = monitor == null ? null : monitor.getEUMContext();
        // Null when there is no monitor, no EUM context, a context of another type, or a disabled
        // one. Both delegate methods treat null as "inject nothing".
        return eum instanceof EndUserDataContext && ((EndUserDataContext) eum).isEnabled() ? (EndUserDataContext) eum : null;
    }
}
