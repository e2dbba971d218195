package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Builds the custom context that a transformation rule hands to an activity interceptor.
 */
public final class CustomActivityContextHelper {

    /**
     * What an activity interceptor needs for one rule: where to read the correlation key, and
     * which side of the activity the rule is.
     */
    public static final class CustomActivityContext {
        private final MethodInvocationDataGathererConfig correlationKeyConfig;
        private final boolean consumer;
        private final boolean remote;
        private final String activityName;

        private CustomActivityContext(MethodInvocationDataGathererConfig correlationKeyConfig, boolean consumer,
                                      boolean remote, String activityName) {
            this.correlationKeyConfig = correlationKeyConfig;
            this.consumer = consumer;
            this.remote = remote;
            this.activityName = activityName;
        }

        public MethodInvocationDataGathererConfig getCorrelationKeyConfig() {
            return correlationKeyConfig;
        }

        public boolean isConsumer() {
            return consumer;
        }

        public boolean isRemote() {
            return remote;
        }

        public String getActivityName() {
            return activityName;
        }
    }

    private CustomActivityContextHelper() {
    }

    /**
     * @param correlationKeyConfig where the correlation key is read
     * @param consumer             true on the consumer side, false on the producer side
     * @param remote               true when the activity leaves this JVM
     * @param activityName         the activity's name; null for none
     */
    public static CustomActivityContext createCustomActivityContext(MethodInvocationDataGathererConfig correlationKeyConfig,
                                                                    boolean consumer, boolean remote, String activityName) {
        return new CustomActivityContext(correlationKeyConfig, consumer, remote, activityName);
    }
}
