/*
 * Kinds of event; AGENT_EVENT is the only constant declared.
 */
package com.fenvetra.ee.controller.api.constants;

public enum EventType {
    AGENT_EVENT
}
