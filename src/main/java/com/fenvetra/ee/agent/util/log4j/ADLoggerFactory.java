/*
 * Creates agent loggers from one private log4j LoggerContext. That context is configured in code
 * with a single appender named agent, attached to an INFO root logger. The static block starts it
 * writing to the console. setLogDirectory builds a new configuration with a file appender and
 * reconfigures the context, which moves loggers already handed out as well, since they all come
 * from the same context. getRateLimitLogger wraps the same log4j logger with a cap on messages per
 * period.
 */
package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.message.ParameterizedMessage;

import java.io.File;

/**
 * Hands out the agent's loggers, in a log4j context apart from the application's: on the console
 * until setLogDirectory points them at agent.log.
 */
public class ADLoggerFactory {

    private static final LoggerContext CONTEXT = new LoggerContext("fenvetra-agent");

    static {
        CONTEXT.start(buildConfiguration(null));
    }

    private ADLoggerFactory() {
    }

    public static IADLogger getLogger(String name) {
        // A maxMessages of -1 means no limit, so log never calls permit for these loggers.
        return new Log4jLogger(CONTEXT.getLogger(name), -1, 0L);
    }

    // Lets at most maxMessages of the logger's messages through in each period of periodMs
    public static IADLogger getRateLimitLogger(IADLogger logger, int maxMessages, long periodMs) {
        // The cast accepts only loggers created by this factory; any other IADLogger throws
        // ClassCastException here.
        return new Log4jLogger(((Log4jLogger) logger).log, maxMessages, periodMs);
    }

    // From now on every agent logger writes to agent.log in the given directory (created if needed)
    public static synchronized void setLogDirectory(String logDirectory) {
        File dir = new File(logDirectory);
        dir.mkdirs();
        CONTEXT.reconfigure(buildConfiguration(new File(dir, "agent.log").getAbsolutePath()));
    }

    private static Configuration buildConfiguration(String logFile) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setStatusLevel(Level.ERROR);
        // Binding the builder to CONTEXT makes the built configuration belong to the agent's
        // context rather than the default one.
        builder.setLoggerContext(CONTEXT);
        AppenderComponentBuilder appender = logFile == null
                ? builder.newAppender("agent", "Console")
                : builder.newAppender("agent", "File").addAttribute("fileName", logFile);
        appender.add(builder.newLayout("PatternLayout").addAttribute("pattern", "[%d{ISO8601}] [%t] %-5level %c - %m%n"));
        builder.add(appender);
        builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("agent")));
        // build(false) returns the configuration uninitialized; start and reconfigure initialize
        // it when they apply it.
        return builder.build(false);
    }

    private static final class Log4jLogger implements IADLogger {
        private final Logger log;
        private final int maxMessages; // below 0: no limit
        private final long periodMs;
        private long periodStart;
        private int count;

        Log4jLogger(Logger log, int maxMessages, long periodMs) {
            this.log = log;
            this.maxMessages = maxMessages;
            this.periodMs = periodMs;
        }

        /**
         * Counts in fixed windows. periodStart starts at 0, so the first call always opens a
         * window. Example with max 2 and period 1000: calls at 0, 10 and 20 ms give pass, pass,
         * blocked, and the next call at 1000 ms opens a new window and passes.
         */
        private synchronized boolean permit() {
            long now = System.currentTimeMillis();
            if (now - periodStart >= periodMs) {
                periodStart = now;
                count = 0;
            }
            // The increment runs only when count is below the cap, so count never goes past
            // maxMessages, and the comparison after it is always true.
            return count < maxMessages && ++count > 0;
        }

        @Override
        public void log(String level, String message, Throwable t) {
            Level l = Level.getLevel(level);
            // The level check comes first, so messages at disabled levels do not use up the rate
            // limit.
            if (log.isEnabled(l) && (maxMessages < 0 || permit())) {
                log.log(l, message, t);
            }
        }

        @Override
        public boolean isDebugEnabled() {
            return log.isDebugEnabled();
        }

        @Override
        public boolean isTraceEnabled() {
            return log.isTraceEnabled();
        }

        @Override
        public void debugParams(String message, Object... params) {
            if (isDebugEnabled()) {
                // ParameterizedMessage.format replaces each {} with the next parameter. It runs
                // only after the level check, so disabled debug output costs no formatting.
                debug(ParameterizedMessage.format(message, params));
            }
        }

        @Override
        public void traceParams(String message, Object... params) {
            if (isTraceEnabled()) {
                trace(ParameterizedMessage.format(message, params));
            }
        }
    }
}
