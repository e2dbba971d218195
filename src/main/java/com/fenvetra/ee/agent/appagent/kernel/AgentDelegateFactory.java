/*
 * Creates one AgentDelegate when the class is initialised, and every call to getAgentDelegate
 * returns that same instance.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.AgentDelegate;

/**
 * Hands out the agent delegate.
 */
public final class AgentDelegateFactory {

    private static final AgentDelegate AGENT_DELEGATE = new AgentDelegate();

    private AgentDelegateFactory() {
    }

    public static AgentDelegate getAgentDelegate() {
        return AGENT_DELEGATE;
    }
}
