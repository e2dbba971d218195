package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.proxy.tomcat.EUMTomcatAddFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Class is responsible for injecting the EUM-Injected filter class into the
 * weblogic servlet class loader, and registering it through the
 * registerFilter method of the intercepted object.
 */
public class EUMWeblogicAddFilter {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMWeblogicAddFilter");

    /**
     * The argument order in the invoke call below must follow this five-parameter signature
     * exactly.
     */
    private static final Class[] REGISTER_FILTER_SIGNATURE =
            new Class[]{String.class, String.class, String[].class, String[].class, Map.class};
    private static final String[] REGISTER_FILTER_PARAM =
            new String[]{"/*"};

    /**
     * The filter class must be in the servlet class loader before registration, because
     * registration names it only by class name. If injection fails, registration is not attempted.
     */
    public static void addWeblogicFilter(Object invokedObject) {
        /*
        * Inject the filter class into the servlet class loader of the intercepted object.
        */
        try{
            ClassLoader cl = (ClassLoader) ReflectionUtility.invokeSimpleGetter(invokedObject, "getServletClassLoader");
            EUMTomcatAddFilter.injectFilterClass(cl);
        }catch(Exception e){
            logger.error("Error finding and injecting filters into weblogic servlet class loader", e);
            return;
        }

        //try to find the register filter method, and invoke it on the object
        try {
            Method m = ReflectionUtility.findMethodWithSpecifiedClassLoader("registerFilter", invokedObject, REGISTER_FILTER_SIGNATURE);
            // If no matching method exists, nothing is registered and nothing is logged.
            if (m != null) {
                m.setAccessible(true);
                m.invoke(invokedObject,
                        "_______AppDynamicsFilter________",
                        EUMInjectedFilter.class.getName(),
                        REGISTER_FILTER_PARAM,
                        null,
                        null);
            }
        } catch (Exception e2) {
            logger.error("Cannot find registerFilter method on the object:" + invokedObject.getClass().getName());
            e2.printStackTrace();
        }

    }
}
