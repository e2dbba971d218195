/*
 * Decorates RequestDirector execute(HttpHost, HttpRequest, HttpContext) calls of Apache HttpClient
 * 4. It always decorates the second argument and resolves the target host in up to three steps. A
 * non-null target HttpHost is parsed directly. Otherwise the default host is looked up from the
 * request's parameters, then, only when the intercepted class is DefaultRequestDirector, from that
 * object's params field. If all steps fail, a placeholder host with no name and port -1 is
 * returned together with the request-line URI; a reflection error yields null instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Intercepts calls to Apache HttpClient (version 4) subclasses of RequestDirector
 * for transaction correlation and snapshot data collection:
 * 
 * Intercepts calls like
 * org.apache.http.impl.client.DefaultRequestDirector.execute() and in these
 * locations extract out the host name and port for the Apache HTTP client from
 * HttpHost arguments.
 * 
 * execute(org.apache.http.HttpHost target, org.apache.http.HttpRequest request,
 * org.apache.http.protocol.HttpContext context)
 * 
 * The target parameter - HttpHost object - provides target host information
 * via its getHostName() and getPort() methods.
 * 
 */
@Singleton
public class ApacheHTTP4RequestDirectorDecorator extends AApacheHTTP4TransactionDecorator {
	/**
	 * This logger category is distinct from the client decorator's, so the two interceptors log
	 * separately.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTP4TransactionDecorator");
	
	// getter chains used to look up the default HttpHost, from the request
	// and from the params field of DefaultRequestDirector
	private static final String [] GET_PARAMS_DOT_GET_PARAMETER =
		{ "getParams()", "getParameter(http.default-host)" } ;
	/**
	 * Each chain reproduces a lookup spelled out by the debug messages below:
	 * request.getParams().getParameter("http.default-host") for the request, and
	 * params.getParameter("http.default-host") for the director's field.
	 */
	private static final String [] GET_PARAMETER = { "getParameter(http.default-host)" };


	// name and description used in message
	private static final String NAME = "com.fenvetra.ApacheHTTP4TransactionDecorator";

	/**
	 * Interceptor ID
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTP4TransactionDecorator
			.ordinal();
	
	/**
	 * Interceptor description.
	 */
	public static final String DESCRIPTION  = "exit.http.ApacheHttp4";

	/**
	 * Each decorator gets its own ApacheHTTP4Reflector, bound to this class's logger, and its own
	 * TransactionCorrelatorInstance.
	 */
	@Inject
	public ApacheHTTP4RequestDirectorDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
		super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
	}

	@Override
	protected IADLogger getLogger() {
		return logger;
	}

	/**
	 * for execute(org.apache.http.HttpHost target,
	 * org.apache.http.HttpRequest request,
	 * org.apache.http.protocol.HttpContext context)
	 */
	@Override
	protected Object getHttpRequestObjectToDecorate(Object[] paramValues)
	{
		// Index 1 is the HttpRequest in the intercepted execute signature, so this method requires
		// at least two arguments.
		return paramValues[1];
	}
		
	@Override
	public boolean isOpenTelemetrySupportedForFramework() {
		return true;
	}
	
	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject,
			String className, String methodName, Object[] paramValues) {
		// Arguments follow execute(target, request, context): index 0 is the HttpHost, which may
		// be null, and index 1 is the request.
		Object target = paramValues[0];
		Object request = paramValues[1];

		try {
			Object http4host = null;
			if (target != null) {
				logger.debug("Apache HTTP Client: HttpHost target is not null; reading host & port from it");
				http4host = target;
				// A target that is present is parsed directly, with its port defaulted by scheme
				// in parseApacheHttpHost.
				return parseApacheHttpHost(http4host, request);
			} else {
				logger.debug("Apache HTTP Client: null HttpHost target used; trying to figure out the default HttpHost");

				http4host = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(request,
						GET_PARAMS_DOT_GET_PARAMETER);
											
				if (http4host != null) {
					logDebugHttpHostFromGetParams(http4host);
					return parseApacheHttpHost(http4host, request);
				} else {
					// tries to get the default HttpHost from the params field of
					// org.apache.http.impl.client.DefaultRequestDirector;
					// the field is read reflectively

					if ("org.apache.http.impl.client.DefaultRequestDirector".equals(className)) {

						logDebugHttpHostNullFromGetParams();

						// Reads the params field of DefaultRequestDirector reflectively. Any other
						// class name skips this step and falls through to the placeholder host.
						Object params = ReflectionUtility.getField(invokedObject, "params");
						if (params != null) {

							http4host = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(params,
									GET_PARAMETER);

							if (http4host != null) {
								logDebugHttpHostFromGetParameter(http4host);
								return parseApacheHttpHost(http4host, request);
							} else
								logger.debug("Apache HTTP Client: DefaultRequestDirector.params.getParameter(\"http.default-host\") returned null");

						} else
							logger.debug("Apache HTTP Client: org.apache.http.impl.client.DefaultRequestDirector.params is null");
					} else
						logDebugApacheHttpClientSubclass(className);

					logger.debug("Apache HTTP Client: Giving up on reading host and port information");
					// Placeholder host with an empty scheme, a null host and port -1. The port is
					// not defaulted, because parseApacheHttpHost is bypassed, but the URI is still
					// read from the request line. Unlike the error path, the result is not null.
					return new HTTPHost("", null, -1, getUriFromHttpRequest(request), null);
				}
			}
		} catch (ReflectionException re) {
			// Only exceptions whose isCached() is false are logged at error level; in both cases
			// the method returns null.
			if (!re.isCached())
				logger.error("Apache HTTP Client: Error in extracting host and port info", re);
			return null;
		}
	}

	/**
	 * Each debug helper checks the level first, so the message strings are built only when debug
	 * logging is on.
	 */
	private void logDebugApacheHttpClientSubclass(String className) {
		if (logger.isDebugEnabled())
			logger.debug("Apache HTTP Client: org.apache.http.client.RequestDirector subclass used is ["
					+ className + "] not [org.apache.http.impl.client.DefaultRequestDirector]");
	}

	private void logDebugHttpHostFromGetParameter(Object http4host) {
		if (logger.isDebugEnabled())
			logger.debug("Apache HTTP Client: default HttpHost object [" + http4host + "] got from"
					+ " org.apache.http.impl.client.DefaultRequestDirector.params.getParameter"
					+ "(\"http.default-host\"); reading host & port from it");
	}

	private void logDebugHttpHostNullFromGetParams() {
		if (logger.isDebugEnabled())
			logger.debug("Apache HTTP Client: request.getParams().getParameter(\"http.default-host\") returned null;"
					+ "trying to get HttpHost object via the params field of DefaultRequestDirector");
	}

	private void logDebugHttpHostFromGetParams(Object http4host) {
		if (logger.isDebugEnabled())
			logger.debug("Apache HTTP Client: default HttpHost object [" + http4host + "] got from"
					+ " request.getParams().getParameter(\"http.default-host\"); reading host & port from it");
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
}
