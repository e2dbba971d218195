/*
 * Gives access to the reporter that metric values are added to.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

public interface IMetricService {

    IMetricReporter getMetricReporter();
}
