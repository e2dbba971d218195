package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * A class as its class file (a parameter type of identification listeners).
 */
public class ByteCodeClassInfo {
}
