package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.proxy.tomcat;

/**
 * Makes the EUM filter class available to a web application.
 */
public class EUMTomcatAddFilter {

    private EUMTomcatAddFilter() {
    }

    /**
     * Defines the EUM filter class in the given web application class loader.
     */
    public static void injectFilterClass(ClassLoader webAppClassLoader) {
        throw new UnsupportedOperationException("End-user monitoring: JSP header and footer injection, the EUM filter, Weblogic filter registration");
    }
}
