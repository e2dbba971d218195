package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/**
 * The MongoDB entry among the generic exit point delegates; holds the MongoDB settings.
 */
public class MongoDBExitPointDelegate {

    private final MongoDBConfiguration configuration;

    public MongoDBExitPointDelegate(MongoDBConfiguration configuration) {
        this.configuration = configuration;
    }

    public MongoDBConfiguration getConfiguration() {
        return configuration;
    }
}
