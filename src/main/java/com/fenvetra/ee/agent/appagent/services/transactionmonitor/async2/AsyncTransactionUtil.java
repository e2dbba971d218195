package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import javax.inject.Singleton;

/**
 * Ends the async transaction of a payload. Its operations come with the async transaction work.
 */
@Singleton
public class AsyncTransactionUtil {
}
