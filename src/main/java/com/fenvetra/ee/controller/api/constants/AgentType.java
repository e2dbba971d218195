/*
 * Kinds of agent; APP_AGENT is the only constant declared.
 */
package com.fenvetra.ee.controller.api.constants;

public enum AgentType {
    APP_AGENT
}
