/*
 * Wraps an outgoing HTTP request as a propagation carrier for both writing and reading headers.
 * set injects a header by reflectively calling addHeader(String, String) on the carrier it is
 * given. get reads one back through getLastHeader(String) followed by getValue on the returned
 * header object. keys returns null.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.annotation.Nullable;

public class HttpUriRequestPropagator implements OtelPropagator {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.HttpUriRequestPropagator");

  private Object httpUriRequest;
  public HttpUriRequestPropagator(Object httpUriRequest) {
    this.httpUriRequest = httpUriRequest;
  }

  @Override
  public Object getCarrier() {
    return httpUriRequest;
  }

  @Override
  public void set(Object httpUriRequest, String key, String value) {
    // Both set and get act on the carrier argument rather than the stored field; a null carrier
    // makes set a no-op.
    if (httpUriRequest != null) {
      try {
        Class [] paramClz = new Class[]{String.class, String.class};
        Object [] params = new Object[]{key, value};
        // Any exception, such as a carrier lacking addHeader, is swallowed after a debug log, so
        // injection never fails the caller.
        ReflectionUtility.invokeMethod(httpUriRequest, "addHeader", paramClz, params);
      } catch (Exception e) {
        logger.debug("Unable to add header");
      }
    }
  }

  @Override
  public Iterable<String> keys(Object carrier) {
    return null;
  }

  /**
   * Only ReflectionException is caught here, unlike set, which catches any Exception. The returned
   * text is the last header's value. A null carrier or a missing header gives null.
   */
  @Nullable
  @Override
  public String get(@Nullable Object httpUriRequest, String key) {
    Object result = null;
    if (httpUriRequest != null) {
      try {
        Class [] paramClz = new Class[]{String.class};
        Object [] params = new Object[]{key};
        result = ReflectionUtility.invokeMethod(httpUriRequest, "getLastHeader", paramClz, params);
        if (result != null) {
          // The header object itself is not returned; its getValue text is, which may itself be
          // null.
          result = ReflectionUtility.invokeSimpleGetter(result, "getValue");
        }
      } catch (ReflectionException e) {
        logger.debug("Unable to get header");
      }
    }
    if (result == null) {
      return null;
    }
    return String.valueOf(result);
  }

}
