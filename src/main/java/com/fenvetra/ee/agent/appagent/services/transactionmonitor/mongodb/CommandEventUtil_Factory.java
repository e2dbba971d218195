/*
 * Creates a new CommandEventUtil on each get() call, pulling the JDBC configuration and the Mongo
 * masker from their providers at that moment. create is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommandEventUtil_Factory implements Factory<CommandEventUtil> {
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  private final Provider<MongoMasker> mongoMaskerProvider;

  public CommandEventUtil_Factory(
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<MongoMasker> mongoMaskerProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later, in get().
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    assert mongoMaskerProvider != null;
    this.mongoMaskerProvider = mongoMaskerProvider;
  }

  @Override
  public CommandEventUtil get() {
    // Calls both providers on every call, so whether instances are shared depends on those
    // providers.
    return new CommandEventUtil(jdbcConfigurationProvider.get(), mongoMaskerProvider.get());
  }

  public static Factory<CommandEventUtil> create(
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<MongoMasker> mongoMaskerProvider) {
    return new CommandEventUtil_Factory(jdbcConfigurationProvider, mongoMaskerProvider);
  }
}
