/*
 * Holds two MongoDB settings that can change at runtime: whether insert documents are collected,
 * and the maximum length of captured command text. registerConfigProperties subscribes this object
 * to both properties under TransactionMonitoringService, and servicePropertyChanged then applies
 * updates. The fields are volatile so threads reading the settings see new values without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class MongoDBConfiguration implements IServicePropertyListener, MongoDBConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBConfiguration");
    /**
     * Defaults apply until a change is received: inserts are not collected and text is limited to
     * 200 characters.
     */
    private volatile boolean insertBSONCollectionEnabled = false;
    private volatile int maxBsonLengthMongo = 200;

    public int getMaxBsonLengthMongo() {
        return maxBsonLengthMongo;
    }

    public boolean isInsertBSONCollectionEnabled() {
        return insertBSONCollectionEnabled;
    }

    public void registerConfigProperties(IConfigManager configManager) {
        String[] propertyNames = {"mongodb-collect-insert-bson", "mongodb-max-bson-length"};
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propertyNames, this);
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        if (propertyName.equals("mongodb-collect-insert-bson")) {
            // A value that cannot be parsed counts as false. A change is logged only when the
            // stored value actually changes.
            boolean newValue = StringOperations.safeParseBoolean(newPropertyValue, false);
            if (insertBSONCollectionEnabled != newValue) {
                logger.info("Setting " + propertyName + " to " + newValue);
                insertBSONCollectionEnabled = newValue;
            }
        } else if (propertyName.equals("mongodb-max-bson-length")) {
            // Unparseable text falls back to 200, and negative numbers are ignored. Example: "abc"
            // sets 200, while "-5" keeps the current value.
            int newValue = StringOperations.safeParseInteger(newPropertyValue, 200);
            if (maxBsonLengthMongo != newValue && newValue >= 0) {
                logger.info("Setting " + propertyName + " to " + newValue);
                maxBsonLengthMongo = newValue;
            }
        }
    }
}
