package com.fenvetra.ee.agent.resolver;

/**
 * Names the agent registers under when they come from neither controller-info.xml nor properties.
 */
public interface ISelfServiceNameProvider {
}
