package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;

/**
 * The MongoDB entry among the generic exit point delegates; holds the MongoDB settings, which
 * follow their node properties.
 */
public class MongoDBExitPointDelegate {

    private final MongoDBConfiguration configuration;

    @Inject
    public MongoDBExitPointDelegate(MongoDBConfiguration configuration, IConfigManager configManager) {
        this.configuration = configuration;
        configuration.registerConfigProperties(configManager);
    }

    public MongoDBConfiguration getConfiguration() {
        return configuration;
    }
}
