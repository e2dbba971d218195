package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManagerHelper;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;

/**
 * Builds the singularityheader value of the current transaction and exit call: its BT name, request
 * GUID, begin timestamp and call chain (the caller's links and this tier's link to the exit call's
 * component), e.g. "btname=/shop*guid=1f..*ts=1700000000000*callchain=Web->localhost:8080".
 */
public class TransactionCorrelatorInstance implements ITransactionCorrelator {

    private static final IADLogger logger = ADLoggerFactory.getLogger(TransactionCorrelatorInstance.class.getName());
    /** The response header by which a correlated entry names its tier to the calling exit call. */
    public static final String TIER_COMPONENT_ID_HEADER = "appd.tier.component.id";
    private static volatile String tierComponentId;

    @Override
    public String getCorrelationHeader(ICurrentTransactionContext ctc, CurrentExitCall exitCall) {
        if (ctc == null) {
            return null;
        }
        StringBuilder chain = new StringBuilder();
        String ts = null;
        if (ctc instanceof LocalSegmentContext) {
            LocalSegmentContext segment = (LocalSegmentContext) ctc;
            ts = segment.getSkewAdjustedBeginTimestamp();
            for (ComponentLink link : segment.getCallerComponentList()) {
                chain.append(chain.length() == 0 ? "" : ",").append(link);
            }
        }
        if (exitCall != null && exitCall.getComponentID() != null) {
            chain.append(chain.length() == 0 ? "" : ",").append(getTierComponentId()).append("->")
                    .append(exitCall.getComponentID());
        }
        return TransactionMonitor.HEADER_BT_NAME + "=" + ctc.getBusinessTransaction().getName()
                + "*" + TransactionMonitor.HEADER_GUID + "=" + ctc.getRequestGUID()
                + "*" + TransactionMonitor.HEADER_BEGIN_TIMESTAMP + "=" + (ts != null ? ts : String.valueOf(ClockUtils.getCurrentTime()))
                + "*" + TransactionMonitor.HEADER_CALL_CHAIN + "=" + chain;
    }

    /**
     * This node's tier name from controller-info.xml (system properties over it), read once.
     */
    public static String getTierComponentId() {
        String tier = tierComponentId;
        if (tier == null) {
            IAgentInstallManager installManager = AgentProperties.getInstance().getInstallManager();
            if (installManager != null) {
                FullAgentRegistrationInfoResolver resolver = new FullAgentRegistrationInfoResolver(logger, null,
                        installManager.getConfDirectory() + File.separator + "controller-info.xml",
                        installManager.getBaseConfDirectory() + File.separator + "controller-info.xml",
                        AgentInstallManagerHelper.getAdGlobalControllerConfigFileName(installManager.getBaseDir()));
                resolver.run();
                tier = resolver.getAgentRegistrationInfo().getTierName();
            }
            tierComponentId = tier = StringOperations.isEmpty(tier) ? "unknown-tier" : tier;
        }
        return tier;
    }
}
