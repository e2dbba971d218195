package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Base of the interceptors that see a call as a {@link MethodExecutionEnvironment}; the dispatcher guards them.
 */
public abstract class ATrackedMethodInterceptor {

    public Object onMethodBegin(MethodExecutionEnvironment env) {
        onMethodBeginTracked(env);
        return env;
    }

    public void onMethodEnd(Object state, MethodExecutionEnvironment env) {
        onMethodEndTracked(env);
    }

    protected abstract void onMethodBeginTracked(MethodExecutionEnvironment env);

    protected abstract void onMethodEndTracked(MethodExecutionEnvironment env);

    public abstract String getName();

    public abstract String getDescription();
}
