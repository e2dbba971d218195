/*
 * Dagger factory that builds HTTPErrorCodeReporter from three providers. Each get call builds a
 * new reporter, wrapping the error monitor and transaction service providers in DoubleCheck.lazy
 * so they are resolved on first use, while the configuration channel is resolved at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class HTTPErrorCodeReporter_Factory implements Factory<HTTPErrorCodeReporter> {
  private final Provider<ErrorMonitor> errorMonitorProvider;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<IConfigurationChannel> configChannelProvider;

  public HTTPErrorCodeReporter_Factory(Provider<ErrorMonitor> errorMonitorProvider,
                                       Provider<TransactionMonitoringService> tmsProvider,
                                       Provider<IConfigurationChannel> configChannelProvider) {
    // These checks reject null providers only when assertions are enabled; otherwise a null fails
    // later, in get.
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
  }

  @Override
  public HTTPErrorCodeReporter get() {
    // Each Lazy resolves its provider once on first get and reuses that value afterwards.
    return new HTTPErrorCodeReporter(
        DoubleCheck.lazy(errorMonitorProvider),
        DoubleCheck.lazy(tmsProvider),
        configChannelProvider.get());
  }

  /**
   * Static entry point that wraps the constructor and returns the factory as the Factory
   * interface.
   */
  public static Factory<HTTPErrorCodeReporter> create(Provider<ErrorMonitor> errorMonitorProvider,
                                                      Provider<TransactionMonitoringService> tmsProvider,
                                                      Provider<IConfigurationChannel> configChannelProvider) {
    return new HTTPErrorCodeReporter_Factory(errorMonitorProvider, tmsProvider, configChannelProvider);
  }
}
