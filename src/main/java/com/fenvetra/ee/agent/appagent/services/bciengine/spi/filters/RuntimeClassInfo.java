package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * A class that is loaded already (a parameter type of identification listeners).
 */
public class RuntimeClassInfo {
}
