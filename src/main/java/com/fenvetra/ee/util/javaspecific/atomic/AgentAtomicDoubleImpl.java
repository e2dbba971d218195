package com.fenvetra.ee.util.javaspecific.atomic;

/**
 * An atomic double; only named by a field so far, no member is used.
 */
public class AgentAtomicDoubleImpl {
}
