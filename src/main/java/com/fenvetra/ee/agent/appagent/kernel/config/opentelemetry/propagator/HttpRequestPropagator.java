/*
 * Wraps an HTTP request object as a propagation carrier. Only getCarrier does work, returning the
 * wrapped object, while keys and get return null and set does nothing.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import javax.annotation.Nullable;

public class HttpRequestPropagator implements OtelPropagator {

  private Object httpRequest;
  public HttpRequestPropagator(Object httpRequest) {
    this.httpRequest = httpRequest;
  }

  @Override
  public Object getCarrier() {
    return httpRequest;
  }

  @Override
  public Iterable<String> keys(Object httpRequest) {
    // The argument is ignored, and callers must handle the null instead of an empty iterable.
    return null;
  }

  @Nullable
  @Override
  public String get(@Nullable Object httpRequest, String key) {
    return null;
  }

  @Override
  public void set(@Nullable Object httpRequest, String key, String value) {
  }

}
