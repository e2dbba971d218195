/*
 * Holds the process-wide OpenTelemetry SDK instance, which starts as the no-op implementation.
 * loadOtelSdk reads the configuration file chosen by ConfigFileLocator, loads the SDK class named
 * by the constant through this class's own loader, and builds it by reflection with that
 * configuration. If the class is missing or construction fails, it falls back to no-op.
 * loadNoopOtelSdk forces the no-op instance, and getOtelSdk returns whatever the last load stored.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.config.OpenTelemetryConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OpenTelemetryModule {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.OpenTelemetryModule");
  private static final String APPD_OTEL_SDK_CLASS_NAME = "com.appdynamics.opentelemetry.AppdynamicsOtelSDK";

  /**
   * Shared result of whichever load method ran last; every fallback path stores the same no-op
   * singleton.
   */
  private OtelSdk appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;

  @Inject
  public OpenTelemetryModule() {
  }

  public OtelSdk loadOtelSdk(ConfigFileLocator configFileLocator) {
    // These steps sit outside the try, so an exception from locating or reading the configuration
    // reaches the caller and leaves the field unchanged.
    String configFileAbsolutePath = configFileLocator.getOpenTelemetryConfigFileToUse().getAbsolutePath();
    OpenTelemetryConfigManager openTelemetryConfigManager = new OpenTelemetryConfigManager(configFileAbsolutePath);
    OpenTelemetryConfig openTelemetryConfig = openTelemetryConfigManager.readOpenTelemetryConfig();

    ClassLoader thisClassLoader = OpenTelemetryModule.class.getClassLoader();
    // A null loader means this class came from the bootstrap loader; then no load is attempted,
    // and the current field value is returned.
    if (thisClassLoader != null) {
      Class<?> otelSdkClass = null;
      try {
        otelSdkClass = thisClassLoader.loadClass(APPD_OTEL_SDK_CLASS_NAME);
        // This needs a public-or-accessible constructor taking exactly one OpenTelemetryConfig; a
        // ClassCastException from the cast is not caught here.
        appdynamicsOtelSdk = (OtelSdk) ReflectionUtility.newInstance(otelSdkClass, new Class[]{OpenTelemetryConfig.class}, new Object[]{openTelemetryConfig});
      } catch (ClassNotFoundException e) {
        appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
        logger.error("Error loading Agent's OpenTelemetry Sdk.  Defaulting to NoOp Sdk.", e);
      } catch (ReflectionException e) {
        appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
        logger.error("Error loading Agent's OpenTelemetry Sdk.  Defaulting to NoOp Sdk.", e);
      }
    }
    return appdynamicsOtelSdk;
  }

  public OtelSdk loadNoopOtelSdk() {
    this.appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
    return this.appdynamicsOtelSdk;
  }

  public OtelSdk getOtelSdk() {
    // Guards against a null left by reflection, so callers always receive a usable instance.
    if (this.appdynamicsOtelSdk == null) {
      this.appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
      logger.warn("com.appdynamics.opentelemetry.AppdynamicsOtelSDK is not initialized.  Defaulting to NoopOtelSDK.");
    }
    return this.appdynamicsOtelSdk;
  }


}
