package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import javax.inject.Singleton;

/**
 * The async transaction context of each payload until it completes (operations come with issue 10).
 */
@Singleton
public class AsyncPayloadContextMap {
}
