package com.fenvetra.ee.agent.appagent.kernel;

import java.io.File;
import java.io.IOException;

/**
 * Runs each line of a command file as an operation on a registered MBean.
 */
public class DynamicServiceManagerCommandFileProcessor {

    private final DynamicServiceMBeanManager mbeanManager;

    public DynamicServiceManagerCommandFileProcessor(DynamicServiceMBeanManager mbeanManager) {
        this.mbeanManager = mbeanManager;
    }

    /**
     * @return the number of commands that succeeded and the number that failed
     */
    public int[] processCommands(File commandsFile, File resultsFile) throws IOException {
        throw new UnsupportedOperationException("Dynamic services: polling the services directories, loading, reconfiguring, stopping, command files, MBean");
    }
}
