/*
 * Times each tracked method call and prints the invoked object's class, the method name and the
 * elapsed milliseconds to standard output. onMethodBeginTracked must run on the same thread,
 * before onMethodEndTracked, because the start time lives in a per-thread slot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;

public class XAResourceInterceptor extends ATrackedMethodInterceptor
{
    private static final String NAME = "com.fenvetra.XAResourceInterceptor";
    private static final String DESCRIPTION = "exit.XAResource";

    /**
     * Set when the method begins and read when it ends to print the elapsed time, per thread.
     */
    private final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

    public void onMethodBeginTracked(MethodExecutionEnvironment env)
    {
        // A nested tracked call on the same thread overwrites this value. The outer call's end
        // then measures from the inner call's start.
        startTime.set(System.currentTimeMillis());
    }

    public void onMethodEndTracked(MethodExecutionEnvironment env)
    {
        StringBuilder builder = new StringBuilder();
        // If no begin ran on this thread, get() returns null and unboxing it throws
        // NullPointerException. Example: start at 1000 and end at 1250 prints 250.
        builder.append("Time Taken for class[").append(env.getInvokedObject().getClass().getName()).append("] Method [").append(env.getMethodName()).append("] Time [").append(System.currentTimeMillis() - startTime.get());
        System.out.println(builder.toString());
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }
}
