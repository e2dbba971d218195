package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/**
 * Names shared by the MongoDB exit call classes.
 */
public interface MongoDBConstants {

    /**
     * Key of the MongoDB delegate among the generic exit point delegates.
     */
    String MONGODB_EXIT_POINT_NAME = "Mongo DB";

    /**
     * Driver type of the events that the command listener reports.
     */
    String MONGODB_COMMAND_EVENT_CLASS = "com.mongodb.event.CommandEvent";

    /**
     * Node properties of TransactionMonitoringService read by MongoDBConfiguration.
     */
    String MONGODB_COLLECT_INSERT_BSON_PROPERTY = "mongodb-collect-insert-bson";
    String MONGODB_MAX_BSON_LENGTH_PROPERTY = "mongodb-max-bson-length";
}
