package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import javax.inject.Singleton;

@Singleton
public class AsyncTransactionUtil {
}
