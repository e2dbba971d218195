package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Builds the custom context of an activity rule: where the correlation key is read, and which side it is.
 */
public final class CustomActivityContextHelper {

    public static final class CustomActivityContext {
        public final MethodInvocationDataGathererConfig correlationKeyConfig;
        public final boolean consumer;
        public final boolean remote;
        public final String activityName;

        private CustomActivityContext(MethodInvocationDataGathererConfig correlationKeyConfig, boolean consumer,
                                      boolean remote, String activityName) {
            this.correlationKeyConfig = correlationKeyConfig;
            this.consumer = consumer;
            this.remote = remote;
            this.activityName = activityName;
        }
    }

    private CustomActivityContextHelper() {
    }

    public static CustomActivityContext createCustomActivityContext(MethodInvocationDataGathererConfig correlationKeyConfig,
                                                                    boolean consumer, boolean remote, String activityName) {
        return new CustomActivityContext(correlationKeyConfig, consumer, remote, activityName);
    }
}
