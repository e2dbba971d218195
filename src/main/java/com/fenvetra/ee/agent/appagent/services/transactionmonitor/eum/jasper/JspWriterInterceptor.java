/*
 * Runs before the Jasper JSP writer flushes its buffer, when the EUM delegate says a header or
 * footer is due. It reads the buffered characters, and if they hold <head> or </body>, it clears
 * the buffer and rewrites the text through JspWriterInjector into the same writer. Nothing is done
 * when the call ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * On flushBuffer, when the header or footer is due: rewrites the buffered page text through the injector.
 */
public class JspWriterInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(JspWriterInterceptor.class.getName());

    @Override
    protected Object onMethodBeginTracked(Object writer, String className, String methodName, Object[] paramValues,
                                          int transformationId) {
        AgentDelegate.EndUserMonitoringDelegate eum = AgentDelegate.getEndUserMonitoringDelegate();
        if (!eum.doInjectHeader() && !eum.doInjectFooter()) {
            return null;
        }
        try {
            // nextChar is taken as the filled length of cb, so only that prefix becomes page text.
            int length = (Integer) ReflectionUtility.getField(writer, "nextChar");
            String text = new String((char[]) ReflectionUtility.getField(writer, "cb"), 0, length);
            // Only buffers that hold one of the tags are touched; the others flush as they are.
            if (JspWriterInjector.indexOf(text, "<head>", 0) >= 0 || JspWriterInjector.indexOf(text, "</body>", 0) >= 0) {
                // The buffer is cleared before rewriting, or the page text would appear twice.
                ReflectionUtility.invokeMethod(writer, "clearBuffer");
                JspWriterInjector.write(writer, text, writer);
            }
        } catch (ReflectionException e) {
            // A reflection failure is only logged at debug level and does not stop the flush.
            logger.debug("Cannot inject into the page written by " + className, e);
        }
        return null;
    }

    @Override
    protected void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                      int transformationId) {
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        return "com.fenvetra.eum.JspWriterInterceptor";
    }

    @Override
    public String getDescription() {
        return "eum.jasper.JspWriterInterceptor";
    }
}
