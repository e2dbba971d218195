/*
 * Wraps a servlet request as a read-only propagation carrier. get reads a header by calling
 * getHeader(String) on the carrier through reflection, so the carrier stays typed as Object. keys
 * returns null, and set ignores its input.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.annotation.Nullable;

public class HttpServletRequestPropagator implements OtelPropagator {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.HttpServletRequestPropagator");

  private Object httpServletRequest;
  public HttpServletRequestPropagator(Object httpServletRequest) {
    this.httpServletRequest = httpServletRequest;
  }

  @Override
  public Object getCarrier() {
    return httpServletRequest;
  }

  @Override
  public Iterable<String> keys(Object carrier) {
    return null;
  }

  @Nullable
  @Override
  public String get(@Nullable Object httpServletRequest, String key) {
    // The lookup uses the carrier argument, not the stored field, so a null argument returns null
    // even when a request was wrapped.
    Object result = null;
    if (httpServletRequest != null) {
      try {
        Class [] paramClz = new Class[]{String.class};
        Object [] params = new Object[]{key};
        result = ReflectionUtility.invokeMethod(httpServletRequest, "getHeader", paramClz, params);
      } catch (Exception e) {
        logger.debug("Unable to fetch header");
      }
    }
    if (result == null) {
      return null;
    }
    // A non-null header value is turned into text with String.valueOf.
    return String.valueOf(result);
  }

  @Override
  public void set(@Nullable Object carrier, String key, String value) {
  }

}
