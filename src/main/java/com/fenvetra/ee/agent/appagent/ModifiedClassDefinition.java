package com.fenvetra.ee.agent.appagent;

/**
 * A class to be defined again for another program; the delegate hands out none.
 */
public class ModifiedClassDefinition {
}
