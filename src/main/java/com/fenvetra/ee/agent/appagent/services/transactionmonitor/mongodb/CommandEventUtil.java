/*
 * Turns the single argument of a MongoDB command listener callback into a MongoDBExitCall. It
 * checks reflectively that the argument is a com.mongodb.event.CommandEvent, then extracts the
 * command text and reads command name, host, port and database through reflective getters. The
 * command text is masked unless bind variables are captured, then cut to the configured maximum
 * length. Missing parameters, a null event, a non-command event or null command text all yield
 * null; any exception during construction is logged and also yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CommandEventUtil implements MongoDBConstants {

    private final JDBCConfiguration jdbcConfiguration;
    private final MongoMasker mongoMasker;

    @Inject
    public CommandEventUtil(JDBCConfiguration jdbcConfiguration, MongoMasker mongoMasker){

        this.jdbcConfiguration = jdbcConfiguration;
        this.mongoMasker = mongoMasker;
    }

    /**
     * Returns null rather than throwing, so callers must handle a null exit call.
     */
    public MongoDBExitCall createCurrentExitCall(IADLogger logger, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object[] paramValues, MongoDBConfiguration configuration) {
        // Only paramValues[0] is used; any further elements are ignored.
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Expecting exactly one parameter to 'commandStarted' method");
            return null;
        }

        Object event = paramValues[0];
        if (event == null) {
            logger.debug("Event is null!");
            return null;
        }

        MongoDBExitCall mongoDBExitCall = null;
        try {
            if (!isCommandEvent(logger, event)) {
                logger.debugParams("Event class [{}] is not [{}]", new Object[]{event.getClass().getName(), "com.mongodb.event.CommandEvent"});
                return mongoDBExitCall;
            }

            // The insert flag and the length limit are read from the configuration on each call,
            // so property changes take effect on the next event.
            String bson = extractBsonFromEvent(event, logger, configuration.isInsertBSONCollectionEnabled(), configuration.getMaxBsonLengthMongo());
            if (bson == null) {
                logger.debug("Extracted bson is null!");
                return mongoDBExitCall;
            }
            String command = getCommandName(event);
            String host = getHost(event);
            // An unresolvable port becomes -1 and reaches the exit call as the string "-1".
            int port = getPort(event);
            String databaseName = getDatabaseName(event);

            mongoDBExitCall = new MongoDBExitCall(aFastTransactionExitPointInterceptor, command, host, String.valueOf(port), databaseName, bson);
        } catch (Exception e) {
            logger.error("Error in constructing MongoDBExitCall", e);
        }

        return mongoDBExitCall;
    }

    int getPort(Object commandEvent)
    {
        // The dotted string names a chain of getters applied in turn, starting from the event.
        Integer port = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "getConnectionDescription.getConnectionId.getServerId.getAddress.getPort");
        return port != null ? port : -1;
    }

    String getHost(Object commandEvent)
    {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "getConnectionDescription.getConnectionId.getServerId.getAddress.getHost");
    }

    String getDatabaseName(Object commandEvent)
    {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "getDatabaseName");

    }

    String getCommandName(Object commandStartedEvent) throws ReflectionException
    {
        return (String) ReflectionUtility.invokeMethod(commandStartedEvent, "getCommandName");
    }

    protected boolean isCommandEvent(IADLogger logger, Object commandEvent) throws ClassNotFoundException {
        if(!ReflectionUtility.isAssignableFrom("com.mongodb.event.CommandEvent", commandEvent)) {
            logger.debug("commandEvent is not of expected type com.mongodb.event.CommandEvent");
            return false;
        }
        return true;
    }

    /**
     * Reads the private fields commandName and command by reflection. A null result for either
     * makes the method return null before toString is ever called.
     */
    String extractBsonFromEvent(Object event, IADLogger logger, boolean enableInsertBsonCollection, int maxBsonLength) {
        String commandName = null;
        try {
            commandName = (String) ReflectionUtility.getField(event, "commandName", true);
        } catch (ReflectionException e) {
            // A reflection failure is logged only when the exception does not report itself as
            // cached.
            if (!e.isCached()) {
                logger.error("Error fetching commandName for MongoDB query", e);
            }
        }

        if (commandName == null) {
            logger.debug("commandName is null!");
            return null;
        }

        String bson = null;
        Object command = null;
        try {
            command = ReflectionUtility.getField(event, "command");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error in fetching BSON document for MongoDB query", e);
            }
        }

        if (command == null){
            logger.debug("command is null");
            return bson;
        }

        // For inserts with collection disabled, a fixed explanatory message replaces the document,
        // so no insert payload is rendered.
        if (commandName.equals("insert") && !enableInsertBsonCollection) {
            return "Insert command. To enable BSON for 'insert' commands, enable node property \"mongodb-collect-insert-bson\".";
        }

        try {
            bson = command.toString();
            // Masking runs before truncation, so the length limit applies to the generalized text.
            if (!jdbcConfiguration.areBindVariablesCaptured()) {
                bson = mongoMasker.generalizeQueryText(bson);
            }
            // Example: with a limit of 200, a 250-character string keeps its first 200 characters
            // plus "...", giving 203. A limit of 0 leaves only "...".
            if (bson.length() > maxBsonLength) {
                bson = bson.substring(0, maxBsonLength);
                bson += "...";
            }
        } catch (Exception e) {
            logger.debugParams("Exception \"{}\" trying to obtain Bson string", new Object[]{e});
        }

        return bson;
    }

    /**
     * The match is a case-sensitive substring test anywhere in className. For example,
     * "com.mongodb.async.client.X" selects the first name and any other name selects the second.
     */
    protected String getCommandListenerClassName(String className)
    {
        // The async driver gets its listener from the com.appdynamics namespace
        if (className.contains("async")) {
            return "com.appdynamics.AppDynamicsMongoDBAsyncEventListener";
        } else {
            return "com.fenvetra.AppDynamicsMongoDBEventListener";
        }
    }

}
