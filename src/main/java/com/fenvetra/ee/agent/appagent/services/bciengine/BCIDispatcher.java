/*
 * Static entry points that woven code calls at each intercepted method's begin and end, routing
 * each call to the interceptor bound to its transformation id. Ids are indexes into a list that
 * addSite only appends to, so an id stays valid as long as the class stays loaded. A site's
 * interceptor is fetched lazily from the injector, which setInjector must set before the first
 * dispatch. A per-thread flag drops calls made while dispatching, and each failure is caught,
 * logged at a limited rate and reported to InterceptorHealthMediator.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Called by woven code at method begin and end; a transformation id indexes its rule. Never throws.
 */
public final class BCIDispatcher {

    private static final IADLogger logger = ADLoggerFactory.getLogger(BCIDispatcher.class.getName());
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 300000L);
    /**
     * Marks a site whose interceptor could not be built; it matches neither interceptor type, so
     * dispatch returns null and the site stays silent.
     */
    private static final Object NO_INTERCEPTOR = new Object();
    // A constructor has no "this" at its begin: its interceptor's begin runs at its end instead.
    private static final Object CONSTRUCTOR_BEGIN = new Object();

    /**
     * Copy-on-write: woven code reads by index without a lock, while the rare appends copy the
     * list.
     */
    private static final List<Site> sites = new CopyOnWriteArrayList<Site>();
    // Set while this thread dispatches: calls made by interceptor code are not intercepted.
    private static final ThreadLocal<boolean[]> dispatching = ThreadLocal.withInitial(() -> new boolean[1]);
    /**
     * volatile so that the injector set when the engine is built is visible to the application
     * threads that dispatch later.
     */
    private static volatile ServiceComponent injector;

    private static final class Site {
        private final TransformationRule rule;
        /**
         * Null until first use, then the built interceptor or NO_INTERCEPTOR; volatile for the
         * double-checked lock in interceptor().
         */
        private volatile Object interceptor;

        private Site(TransformationRule rule) {
            this.rule = rule;
        }
    }

    private BCIDispatcher() {
    }

    static void setInjector(ServiceComponent serviceComponent) {
        injector = serviceComponent;
    }

    /**
     * synchronized so that the add and the size read form one step; otherwise two concurrent adds
     * could both return the same id.
     */
    static synchronized int addSite(TransformationRule rule) {
        sites.add(new Site(rule));
        return sites.size() - 1;
    }

    public static Object onMethodBegin(int transformationId, Object invokedObject, String className,
                                       String methodName, Object[] args) {
        // Constructor advice passes a null this and "<init>"; begin is deferred by returning the
        // marker, which onMethodEnd turns into a real begin.
        if (invokedObject == null && "<init>".equals(methodName)) {
            return CONSTRUCTOR_BEGIN;
        }
        // This check comes after the constructor case, so the marker is returned even during a
        // dispatch; the deferred begin rechecks the flag.
        boolean[] busy = dispatching.get();
        if (busy[0]) {
            return null;
        }
        busy[0] = true;
        try {
            Object interceptor = interceptor(transformationId, className, methodName);
            if (interceptor instanceof AFastTrackedMethodInterceptor) {
                return ((AFastTrackedMethodInterceptor) interceptor).onMethodBegin(invokedObject, className,
                        methodName, args, transformationId);
            }
            if (interceptor instanceof ATrackedMethodInterceptor) {
                return ((ATrackedMethodInterceptor) interceptor).onMethodBegin(new MethodExecutionEnvironment(
                        invokedObject, className, methodName));
            }
            // A site holding NO_INTERCEPTOR falls through to here, so it yields null and its end
            // call returns at once.
            return null;
        } catch (Throwable t) {
            failed(transformationId, className, methodName, t);
            return null;
        } finally {
            busy[0] = false;
        }
    }

    public static void onMethodEnd(Object state, int transformationId, Object invokedObject, String className,
                                   String methodName, Object[] args, Throwable thrown, Object returnValue) {
        if (state == CONSTRUCTOR_BEGIN) {
            // The deferred begin runs with the constructed object; if it returns null, the end
            // below is skipped too.
            state = onMethodBegin(transformationId, invokedObject, className, methodName, args);
        }
        boolean[] busy = dispatching.get();
        if (state == null || busy[0]) {
            return;
        }
        busy[0] = true;
        if (thrown != null) {
            returnValue = null; // the advice hands a primitive's default then
        }
        try {
            // The field is read directly because a non-null state means begin already resolved the
            // interceptor for this id.
            Object interceptor = sites.get(transformationId).interceptor;
            if (interceptor instanceof AFastTrackedMethodInterceptor) {
                ((AFastTrackedMethodInterceptor) interceptor).onMethodEnd(state, invokedObject, className, methodName,
                        args, thrown, returnValue, transformationId);
            } else if (interceptor instanceof ATrackedMethodInterceptor) {
                ((ATrackedMethodInterceptor) interceptor).onMethodEnd(state, new MethodExecutionEnvironment(
                        invokedObject, className, methodName));
            }
        } catch (Throwable t) {
            failed(transformationId, className, methodName, t);
        } finally {
            busy[0] = false;
        }
    }

    /**
     * Indexes the list directly, so an id that addSite never returned throws
     * IndexOutOfBoundsException.
     */
    public static Object getCustomContext(int transformationId) {
        return sites.get(transformationId).rule.getCustomContext();
    }

    // Each interceptor class is built once, through the object graph; a site whose build fails stays off.
    private static Object interceptor(int transformationId, String className, String methodName) {
        Site site = sites.get(transformationId);
        if (site.interceptor == null) {
            synchronized (site) {
                if (site.interceptor == null) {
                    try {
                        // An object of neither interceptor type is treated like a build failure
                        // and turns the site off.
                        Object interceptor = injector.get(site.rule.getInterceptorClass());
                        if (!(interceptor instanceof AFastTrackedMethodInterceptor)
                                && !(interceptor instanceof ATrackedMethodInterceptor)) {
                            throw new IllegalStateException(interceptor.getClass().getName() + " is no interceptor");
                        }
                        site.interceptor = interceptor;
                    } catch (Throwable t) {
                        site.interceptor = NO_INTERCEPTOR;
                        failed(transformationId, className, methodName, t);
                    }
                }
            }
        }
        return site.interceptor;
    }

    /**
     * Catches everything, so that logging or a null injector cannot turn a failure report into an
     * exception in application code.
     */
    private static void failed(int transformationId, String className, String methodName, Throwable t) {
        try {
            rateLimitLogger.error("Interceptor site " + transformationId + " (" + sites.get(transformationId).rule
                    + ") failed on " + className + "." + methodName, t);
            injector.get(InterceptorHealthMediator.class).recordUnhealthyInterceptor(transformationId);
        } catch (Throwable ignored) {
        }
    }
}
