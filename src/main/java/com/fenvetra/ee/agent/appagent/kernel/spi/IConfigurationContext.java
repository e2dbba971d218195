/*
 * Gives the life-cycle manager; ConfigurationChannel supplies it through a lambda.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigurationContext {

    ILifeCycleManager getLifeCycleManager();
}
