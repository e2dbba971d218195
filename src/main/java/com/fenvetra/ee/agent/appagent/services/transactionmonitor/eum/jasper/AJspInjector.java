/*
 * Writes end-user-monitoring header and footer markup into a JSP output writer, between fixed
 * leading and trailing fragments. Subclasses pick the element type T, supply the two fragments,
 * turn generated strings into T with convert and do the actual output through _write. injectHeader
 * and injectFooter each write the first fragment, then the generated markup if the
 * end-user-monitoring delegate allows it, then the last fragment. A ReflectionException from any
 * step skips the remaining writes and is printed rather than thrown to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

public abstract class AJspInjector<T> implements EUMMethodInterceptorDelegatorBoot.Injector {

    /**
     * A null result means no leading fragment is written.
     */
    public abstract T getFirstBit();

    /**
     * A null result means no trailing fragment is written.
     */
    public abstract T getLastBit();

    public abstract T convert(String originalValue) throws ReflectionException;

    public abstract void _write(Object writer, T t) throws ReflectionException;

    public void injectHeaderAndFooter(final Object writer, byte[] cBuff, String strValue, final Object invokedObject) {
        //a no-op; header and footer are written by injectHeader and injectFooter
    }

    public void injectHeader(final Object writer, byte[] cBuff, String strValue, final Object invokedObject) {

        try {
            //write out the first part
            T firstBit = getFirstBit();
            if (firstBit != null) {
                _write(writer, firstBit);
            }

            //inject header
            if (AgentDelegate.getEndUserMonitoringDelegate().doInjectHeader()) {
                IEndUserDataContext eumCtx = TransactionMonitoringService.getTransactionMonitor().getEUMContext();

                String headerString = eumCtx.generateHeader();
                _write(writer, convert(headerString));
                // The context is notified only after the header was written, because a failing
                // _write jumps to the catch first.
                eumCtx.notifyInjectedHeader();

            }

            //write out the last part
            T lastBit = getLastBit();
            if (lastBit != null) {
                _write(writer, lastBit);
            }

        } catch (ReflectionException e) {
            e.printStackTrace();
        }
    }

    public void injectFooter(final Object writer, byte[] cBuff, String strValue, final Object invokedObject) {
        try {
            //write out the first part
            T firstBit = getFirstBit();
            if (firstBit != null) {
                _write(writer, firstBit);
            }

            if (AgentDelegate.getEndUserMonitoringDelegate().doInjectFooter()) {
                IEndUserDataContext eumCtx = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
                // The context hears about the footer before it is generated and again after it is
                // written.
                eumCtx.notifyAboutToInjectFooter();

                //inject footer

                String footerString = eumCtx.generateFooter(null).toString();
                _write(writer, convert(footerString));
                eumCtx.notifyInjectedFooter();
            }

            //write out the last part
            T lastBit = getLastBit();
            if (lastBit != null) {
                _write(writer, lastBit);
            }

        } catch (ReflectionException e) {
            e.printStackTrace();
        }
    }
}
