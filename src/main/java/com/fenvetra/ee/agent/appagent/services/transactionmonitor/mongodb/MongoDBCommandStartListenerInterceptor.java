/*
 * Intercepts a MongoDB command listener's started-command callback and builds the exit call for
 * the running business transaction. createCurrentExitCall checks for a current transaction, takes
 * the MongoDB settings from the shared exit-point delegate and hands the callback parameters to
 * CommandEventUtil. A non-null result is also stored in the request data store under MONGODBEXIT,
 * so other code on the same request can find it. Host resolution at method begin, metrics
 * reporting and extra snapshot details are all turned off here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates a MongoDB exit call when a MongoDB command listener reports a started command.
 */
@Singleton
public class MongoDBCommandStartListenerInterceptor extends AMongoDBCommandListenerInterceptor implements MongoDBConstants
{
    private static final String INTERCEPTOR = "MongoDBCommandStartListenerInterceptor";
    /**
     * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBCommandStartListenerInterceptor.ordinal();
    /**
     * Yields "com.fenvetra.mongo.MongoDBCommandStartListenerInterceptor"; the description becomes
     * "exit.MongoDBCommandStartListenerInterceptor".
     */
    private static final String NAME = "com.fenvetra.mongo." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit." + INTERCEPTOR;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBCommandStartListenerInterceptor");

    private final MongoDBExitPointDelegate mongoDBExitDelegate;
    private final CommandEventUtil commandEventUtil;

    @Inject
    public MongoDBCommandStartListenerInterceptor(CommandEventUtil commandEventUtil) {
        this.commandEventUtil = commandEventUtil;
        // The delegate is looked up once, under the key "Mongo DB". A delegate of another type
        // makes this cast throw, and a missing key leaves the field null, so the first intercepted
        // call fails.
        mongoDBExitDelegate = (MongoDBExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Mongo DB");
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Without a current transaction there is nothing to attach the call to, so no exit call is
        // built.
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc == null) {
            logger.debug("CTC is null!");
            return null;
        }
        MongoDBConfiguration configuration = mongoDBExitDelegate.getConfiguration();
        // Passes this interceptor so the exit call is tied to it.
        MongoDBExitCall currentExitCall = commandEventUtil.createCurrentExitCall(logger, this, paramValues, configuration);

        if (currentExitCall != null) {
            // Only successful results are published; a null exit call leaves the request data
            // store untouched.
            ctc.getRequestDataStore().setRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT, currentExitCall);
        }
        return currentExitCall;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    /**
     * Returns false for every exit call; host and port are already read from the command event in
     * CommandEventUtil.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) { return false; }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {    }
}
