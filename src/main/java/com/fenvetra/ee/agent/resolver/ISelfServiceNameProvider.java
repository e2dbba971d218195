package com.fenvetra.ee.agent.resolver;

/**
 * Provides the names under which the agent registers itself, when they come from elsewhere than
 * controller-info.xml and system properties.
 */
public interface ISelfServiceNameProvider {
}
