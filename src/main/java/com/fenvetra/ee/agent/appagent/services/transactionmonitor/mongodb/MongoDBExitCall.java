package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * A MongoDB command sent to a server: the command name, the server's host and port, the database
 * and the command's BSON text as captured.
 */
public class MongoDBExitCall extends CurrentExitCall {

    private final String command;
    private final String host;
    private final String port;
    private final String databaseName;
    private final String bson;

    public MongoDBExitCall(AFastTransactionExitPointInterceptor exitPoint, String command, String host, String port,
                           String databaseName, String bson) {
        super(exitPoint);
        this.command = command;
        this.host = host;
        this.port = port;
        this.databaseName = databaseName;
        this.bson = bson;
    }

    @Override
    public String toString() {
        return super.toString() + " " + command + " " + host + ":" + port + "/" + databaseName + " " + bson;
    }
}
