package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import javax.inject.Singleton;

/**
 * Keeps the async transaction context of each payload (e.g. a request) until its transaction
 * completes. Its operations come with the async transaction work.
 */
@Singleton
public class AsyncPayloadContextMap {
}
