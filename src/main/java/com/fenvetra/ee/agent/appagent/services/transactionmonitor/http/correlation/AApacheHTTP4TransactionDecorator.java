/*
 * Turns an Apache HttpClient 4 HttpHost, or an HttpUriRequest, into an HTTPHost by calling their
 * methods through ReflectionUtility. After the call it reads a tier component ID header from the
 * response and uses it to rename the exit call's backend. Subclasses choose which parser to call
 * based on the intercepted arguments. parseApacheHttpHost also adds the request-line URI and a
 * default port for each scheme, while parseUriRequest hands the URI to HttpHostUtil. Reflection
 * failures are either thrown to the caller or logged and turned into null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util.UriOperations;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URI;

abstract class AApacheHTTP4TransactionDecorator extends AApacheHTTPTransactionDecorator
{
    /**
     * Subclasses compare these names against the runtime class names of intercepted arguments. The
     * match is exact, so a subclass of HttpHost or HttpGet does not match.
     */
    protected static final String APACHE_HTTPHOST_CLASS = "org.apache.http.HttpHost";
    protected static final String APACHE_HTTP_REQUEST = "org.apache.http.HttpRequest";
    protected static final String APACHE_HTTP_GET = "org.apache.http.client.methods.HttpGet";
    protected static final String APACHE_HTTP_URI_REQUEST = "org.apache.http.client.methods.HttpUriRequest";
    /**
     * These ports are used only when the HttpHost reports -1 or 0 for an http or https scheme.
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;
    
    /**
     * When this response header is present with a non-empty value, reidentifyBackend uses it to
     * replace the exit call's component ID.
     */
    private static final String TIER_COMPONENT_ID_RESPONSE_HEADER = "appd.tier.component.id";

	/**
	 * Method names and the parameter type list for the reflective getFirstHeader(String) call on
	 * the response and the getValue() call on the header it returns.
	 */
	private static final String GET_FIRST_HEADER_METHOD = "getFirstHeader";
	private static final String[] GET_FIRST_HEADER_ARG_TYPES = new String[] { "java.lang.String" };
	private static final String GET_VALUE_METHOD = "getValue";

    /**
     * 
     * @param reflector an {@link IApacheHTTPReflector} instance.
     * @param txCorrelator an {@link ITransactionCorrelator} instance.
     * @param scrubber a {@link SensitiveDataScrubber} instance.
     */
    protected AApacheHTTP4TransactionDecorator(IApacheHTTPReflector reflector, ITransactionCorrelator txCorrelator,
    		SensitiveDataScrubber scrubber)
    {
        super(reflector, txCorrelator, scrubber);
    }

    /*
     * Reads host, scheme and port from an org.apache.http.HttpHost object and
     * the URI from the request. The HttpHost may be the execute target or a
     * default HttpHost looked up when the target passed to execute is null.
     */
    protected HTTPHost parseApacheHttpHost(Object http4host, Object request) throws ReflectionException
    {
        // A ReflectionException from any of these getters propagates to the caller, which decides
        // whether to log it or return null.
        String host = (String) ReflectionUtility.invokeSimpleGetter(http4host, "getHostName");
        String schemeName = (String) ReflectionUtility.invokeSimpleGetter(http4host, "getSchemeName");
        // The port getter's result is turned into text and parsed back, so any boxed numeric value
        // the getter returns is accepted.
        int port = Integer.parseInt(String.valueOf(ReflectionUtility.invokeSimpleGetter(http4host, "getPort")));
        
        if (getLogger().isDebugEnabled())
            getLogger().debug(
                    "Apache HTTP Client: got host [" + host + "] & port [" + port + "] from http4host object");

        // This is null when the request is null or has no request line; the HTTPHost is still
        // built in that case.
        String uri = getUriFromHttpRequest(request);

        // need to check for port information according to protocol
        if ( !StringOperations.isEmpty( schemeName ) && (port == -1 || port == 0) ) {
        	 // Example: scheme http with port -1 becomes 80, and https with port 0 becomes 443.
        	 // Any other scheme keeps the reported port, and so does an empty scheme, which skips
        	 // this block.
        	 if ( schemeName.equals("http") )
        		 port = DEFAULT_HTTP_PORT;
        	 else if  ( schemeName.equals("https") )
        		 port = DEFAULT_HTTPS_PORT;
        }
        
        return new HTTPHost(schemeName, host, port, uri, null);
    }

    /**
     * Reads request.getRequestLine().getUri() reflectively and passes it through
     * UriOperations.parseHostnameFromUri. Returns null for a null request or a missing request
     * line.
     */
    protected String getUriFromHttpRequest(Object request) throws ReflectionException
    {
        if (request != null)
        {
            Object reqLine = ReflectionUtility.invokeSimpleGetter(request, "getRequestLine");
            if (reqLine != null)
            {
                return UriOperations.parseHostnameFromUri((String)ReflectionUtility.
                        invokeSimpleGetter(reqLine, "getUri"));
            }
            else
            {
                if (getLogger().isDebugEnabled())
                    getLogger().debug("Apache HTTP Client: cannot find the request line for Apache commons http client");
            }
        }
        return null;
    }

    /**
     * Asks the HttpUriRequest for its java.net.URI and builds the HTTPHost from it with
     * HttpHostUtil. A null request yields null, and so does a ReflectionException after a warning,
     * so callers never see that exception from here.
     */
    protected HTTPHost parseUriRequest(Object uriRequest)
    {
        if (uriRequest != null)
        {
            try
            {
                URI uri = (URI)ReflectionUtility.invokeMethod(uriRequest, "getURI");
                return HttpHostUtil.httpHostConstructor(uri);
            }
            catch (ReflectionException e)
            {
                getLogger().warn("Unexpected ReflectionException when extracting URI from HttpUriRequest", e);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Calls getFirstHeader on the response with the tier header name, then getValue on the header
     * it returns. Returns null when no such header exists, and lets a ReflectionException reach
     * reidentifyBackend.
     */
    private String getTierIDFromResponseHeader(Object responseObject) throws ReflectionException {
    	
		String tierName = null;
		
		Object header = ReflectionUtility.invokeMethod(responseObject, GET_FIRST_HEADER_METHOD, GET_FIRST_HEADER_ARG_TYPES,
				new Object[] { TIER_COMPONENT_ID_RESPONSE_HEADER });
		if (header != null) {
			tierName = (String) ReflectionUtility.invokeSimpleGetter(header, GET_VALUE_METHOD);
		}

		return tierName;
    }    
    
    /**
     * Runs after the exit call returns. If the response carries the tier header with a non-empty
     * value, that value replaces the exit call's component ID. An empty or absent header, or a
     * reflection failure, leaves the earlier ID in place.
     */
    @Override
	protected void reidentifyBackend(CurrentExitCall currentExitCall,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException,
			Object returnValue, IRequestDataStore exitCallTracker) {
		
		// With no return value there is no response to inspect, so the component ID stays
		// unchanged.
		if (returnValue != null) {
			
			try {
				// read header tier component ID added by back end Transaction Decorator
				String tierName = getTierIDFromResponseHeader(returnValue);
				
				if (StringOperations.isNotEmpty(tierName)) {
					
					// The request GUID is looked up only when trace logging is on. With no current
					// transaction it is logged as the text null.
					if (getLogger().isTraceEnabled()) {
						ICurrentTransactionContext ctc = txMonitor
								.getCurrentTransaction();
						String requestGuid = (ctc != null) ? ctc.getRequestGUID()
								: "null";
						getLogger().trace(
								"Changing currentExitCall's componentID from "
										+ currentExitCall.getComponentID() + " to "
										+ "new value: " + tierName + " for request guid: "
										+ requestGuid + " exit call: "
										+ currentExitCall.toString());
					}
					// change exit call component id to the value from the response header
					currentExitCall.setComponentID(tierName);
				} else {
					if (getLogger().isTraceEnabled()) {
						ICurrentTransactionContext ctc = txMonitor
								.getCurrentTransaction();
						String requestGuid = (ctc != null) ? ctc.getRequestGUID()
								: "null";
						getLogger().trace(
								"Response not decorated for request guid: "
										+ requestGuid + " exit call: "
										+ currentExitCall.toString());
					}
				}
			} catch (ReflectionException e) {
				// the component ID stays as it was resolved before
				getLogger().warn(
						"Hit ReflectionException trying to extract response header",
						e);
			}
		}
	}    
}
