/*
 * Decorates Apache HttpClient 4 execute calls that take either an HttpHost plus a request, or a
 * single URI request. The runtime class of the first argument decides both which request to
 * decorate and how to resolve the host. The resolved host, via the base-class parsers, also feeds
 * the OpenTelemetry path: a span name, an http.url attribute, a propagator chosen per overload,
 * and the current correlation header carried as baggage. The SDK is taken from the injector at
 * construction, with a no-op SDK used when there is no injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpUriRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Intercepts calls to Apache HttpClient (version 4) classes for transaction correlation and snapshot data collection
 *         <p/>
 *         Intercepts execute() calls and in these locations extracts the
 *         host name and port for the URL to which the request is sent
 */
@Singleton
public class ApacheHTTP4ClientDecorator extends AApacheHTTP4TransactionDecorator
{

    /**
     * The logger category differs from this class's name, so log configuration for this
     * interceptor must use the string shown.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTP43TransactionDecorator");

    /**
     * Interceptor ID
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTP43TransactionDecorator.ordinal();

    // name and description used in message
    private static final String NAME = "com.fenvetra.ApacheHTTP43TransactionDecorator";
    private static final String DESC = "exit.http.ApacheHttp43";

    /**
     * Set once in the constructor and used by every OpenTelemetry helper below. It is never null,
     * because a missing injector selects NoopOtelSDK.INSTANCE.
     */
    private final OtelSdk otelSdk;

    @Inject
    public ApacheHTTP4ClientDecorator(SensitiveDataScrubber scrubber)
    {
        super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), scrubber);
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        // Without an injector the decorator still builds, but span, attribute and baggage objects
        // then come from NoopOtelSDK.INSTANCE.
        if(serviceComponent == null) {
            otelSdk = NoopOtelSDK.INSTANCE;
        } else {
            this.otelSdk = serviceComponent.getOpenTelemetryModule().getOtelSdk();
        }

    }

    @Override
    protected IADLogger getLogger()
    {
        return logger;
    }

    /**
     * Picks the object whose headers get decorated: the second argument for execute(HttpHost,
     * HttpRequest, ...), otherwise the first. Returns null, with a warning, when there are no
     * arguments or only a lone HttpHost.
     */
    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues)
    {
        if (paramValues == null || paramValues.length == 0)
        {
            logger.warn("No parameters passed to ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
            return null;
        }

        // The HttpHost overload is recognized only when the first argument's class name is exactly
        // org.apache.http.HttpHost. Every other first argument, including null, is treated as the
        // request itself.
        if (paramValues[0] != null && paramValues[0].getClass().getName().equals(APACHE_HTTPHOST_CLASS))
        {
            //  execute(org.apache.http.HttpHost target, org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext context)

            // In these case the uri commonly needs to be parsed from the request param, ie: GET somePage HTTP/1.1
            if( paramValues.length == 1 ) {
                
                // a single HttpHost parameter is not expected
                logger.warn("Only one HttpHost parameter seen by ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
                
                return null;
            }
            else {
            
                return paramValues[1];
            }
        }
        else
        {
            // execute(org.apache.http.client.methods.HttpUriRequest request, org.apache.http.protocol.HttpContext context)
            return paramValues[0];
        }
    }

    /**
     * Mirrors the dispatch in getHttpRequestObjectToDecorate. An HttpHost first argument is parsed
     * together with the second argument's request line. Anything else is treated as an
     * HttpUriRequest, and the host comes from its URI.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        if (paramValues == null || paramValues.length == 0)
        {
            logger.warn("No parameters passed to ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
            return null;
        }

        if (paramValues[0] != null && paramValues[0].getClass().getName().equals(APACHE_HTTPHOST_CLASS))
        {
            try
            {
                return parseApacheHttpHost(paramValues[0], paramValues[1]);
            }
            catch (ReflectionException e)
            {
                // A reflection failure is logged and reported as an unknown host (null) instead of
                // being thrown.
                logger.warn("Unexpected ReflectionException when parsing Apache HTTP host", e);
                return null;
            }
        }
        else
        {
            return parseUriRequest(paramValues[0]);
        }
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Returns true only for a first argument whose class is exactly org.apache.http.HttpHost
     * followed by one whose class is exactly org.apache.http.HttpRequest. A missing or null second
     * argument, or any other pair of classes, gives false.
     */
    @VisibleForTesting
    protected boolean isHttpClientExecuteWithHttpHostAndHttpRequest(Object[] paramValues)
    {
        /**
         * HttpResponse execute(HttpHost target, HttpRequest request)
         * HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
         */
        if (paramValues == null || paramValues.length == 0)
        {
            return false;
        }

        if (paramValues[0] != null && paramValues[0].getClass().getName().equals(APACHE_HTTPHOST_CLASS))
        {
            if (paramValues.length <= 1)
            {
                return false;
            }
            else if (paramValues[1] != null && paramValues[1].getClass().getName().equals(APACHE_HTTP_REQUEST))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the first argument's runtime class is exactly HttpGet. Other
     * HttpUriRequest classes get false here and therefore end up with NoOpPropagator.
     */
    @VisibleForTesting
    protected boolean isHttpClientExecuteWithHttpUriRequest(Object[] paramValues)
    {
        /**
         * HttpResponse execute(HttpUriRequest request)
         * HttpResponse execute(HttpUriRequest request, HttpContext context)
         */
        if (paramValues == null || paramValues.length == 0)
        {
            return false;
        }

        if (paramValues[0] != null && paramValues[0].getClass().getName().equals(APACHE_HTTP_GET))
        {
            return true;
        }
        // TODO: Can handle other subclasses of APACHE_HTTP_URI_REQUEST.
        // Only "execute(org.apache.http.client.methods.HttpGet)" for now.
        return false;
    }

    /**
     * Example: host api with port 8080 gives the span name http:api_8080. With no host, the span
     * is named className:methodName, for example execute:run for class execute and method run.
     */
    private String getSpanName(HTTPHost httpHost, final String className, final String methodName) {
        if (httpHost == null) {
            logger.warn("HTTPHost not found in ApacheHTTP43TransactionDecorator.  Using a default className:methodName span name");
            return className + ":" + methodName;
        }
        return "http:" + httpHost.getHost() + "_" + httpHost.getPort();
    }

    /*
       Generating OtelTraceContextProvider to carry information about TraceContext,
       which is used by the OtelSDK wrapper to start tracing and context propagation.
    */
    @Override
    protected OtelTraceContextProvider provideAppdynamicsTraceContextProvider(final Object invokedObject, 
        final String className, final String methodName, final Object[] paramValues, int transformationId) {

        // The host is resolved again from the arguments. A null result only changes the span name
        // and drops the http.url attribute; the provider is still created.
        HTTPHost httpHost = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        String spanName = getSpanName(httpHost, className, methodName);
        OtelPropagator otelPropagator = provideAppdynamicsPropagator(paramValues);
        // The correlation header of the current transaction travels to the SDK as baggage rather
        // than as a span attribute.
        String correlationHeader = getCorrelationHeader(this.txMonitor.getCurrentTransaction());
        logger.debugParams("Apache HTTP Client obtained correlationHeader={}", new Object[] { correlationHeader });
        return otelSdk.createOtelTraceContextProvider(spanName, otelPropagator, provideAppdynamicsSpanAttributes(httpHost), provideAppdynamicsBaggageEntry(correlationHeader));
    }

    /*
        Chooses the propagator matching the execute() overload that was intercepted.
    */
    private OtelPropagator provideAppdynamicsPropagator(final Object[] paramValues) {
        OtelPropagator appdynamicsPropagator = null;
        // The HttpHost overload is tested before the HttpGet one. When neither matches,
        // NoOpPropagator.INSTANCE is used.
        if(isHttpClientExecuteWithHttpHostAndHttpRequest(paramValues)){
            // Each propagator wraps the request object, never the HttpHost: the second argument in
            // this branch, and the first argument in the HttpGet branch.
            appdynamicsPropagator = new HttpRequestPropagator(paramValues[1]);
        }else if (isHttpClientExecuteWithHttpUriRequest(paramValues)){
            appdynamicsPropagator = new HttpUriRequestPropagator(paramValues[0]);
        }else {
            appdynamicsPropagator = NoOpPropagator.INSTANCE;
        }
        return appdynamicsPropagator;
    }

    /**
     * A new list is built on each call, so the caller gets an empty list rather than null when the
     * host is unknown.
     */
    private List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(HTTPHost httpHost) {
        // The span gets a single attribute, http.url, taken from the resolved host, or none without one.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if (httpHost != null) {
            attributes.add(otelSdk.createOtelSpanAttribute(
                    "http.url",
                    httpHost.getUrl()));
        }
        return attributes;
    }


    /*
        The singularity header is carried as baggage with every '=' replaced by a delimiter.
     */

    private List<OtelBaggageEntry> provideAppdynamicsBaggageEntry(String singularityHeader) {
        List<OtelBaggageEntry> baggages = new ArrayList<>();
        // Example: a header a=1,b=2 is carried as a!#-#!1,b!#-#!2. Reversing the replacement gives
        // back the original text, provided the header never contains the delimiter itself.
        String replacedSingularityHeader = singularityHeader.replace("=", "!#-#!");
        baggages.add(otelSdk.createOtelBaggageEntry("singularityheader", replacedSingularityHeader));
        return baggages;
    }

    /**
     * getInterceptorId, getName and getDescription return the constants declared above, unchanged.
     */
    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

}
