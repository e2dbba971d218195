package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Holds the contract between the JSP writer interception and the end-user monitoring injectors.
 */
public final class EUMMethodInterceptorDelegatorBoot {

    private EUMMethodInterceptorDelegatorBoot() {
    }

    /**
     * Writes the EUM header and/or footer through the intercepted writer. cBuff and strValue are
     * what the page was writing at that point.
     */
    public interface Injector {

        void injectHeaderAndFooter(Object writer, byte[] cBuff, String strValue, Object invokedObject);

        void injectHeader(Object writer, byte[] cBuff, String strValue, Object invokedObject);

        void injectFooter(Object writer, byte[] cBuff, String strValue, Object invokedObject);
    }
}
