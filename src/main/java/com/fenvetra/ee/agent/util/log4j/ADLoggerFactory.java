package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

import java.io.File;

/**
 * Hands out the agent's loggers. They live in a log4j context of the agent's own, apart from any
 * logging the application does: on the console until setLogDirectory points them at agent.log.
 */
public class ADLoggerFactory {

    private static final String PATTERN = "[%d{ISO8601}] [%t] %-5level %c - %m%n";
    private static final LoggerContext CONTEXT = new LoggerContext("fenvetra-agent");

    static {
        CONTEXT.start(buildConfiguration(null));
    }

    private ADLoggerFactory() {
    }

    public static IADLogger getLogger(String name) {
        return new Log4jLogger(CONTEXT.getLogger(name));
    }

    /**
     * Lets at most maxMessages of the logger's messages through in each period of periodMs.
     */
    public static IADLogger getRateLimitLogger(IADLogger logger, int maxMessages, long periodMs) {
        return new RateLimitLogger(logger, maxMessages, periodMs);
    }

    /**
     * From now on every agent logger writes to agent.log in the given directory (created if needed).
     */
    public static synchronized void setLogDirectory(String logDirectory) {
        File dir = new File(logDirectory);
        dir.mkdirs();
        CONTEXT.reconfigure(buildConfiguration(new File(dir, "agent.log").getAbsolutePath()));
    }

    private static Configuration buildConfiguration(String logFile) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("fenvetra-agent");
        builder.setStatusLevel(Level.ERROR);
        builder.setLoggerContext(CONTEXT);
        AppenderComponentBuilder appender;
        if (logFile == null) {
            appender = builder.newAppender("agent", "Console").addAttribute("target", "SYSTEM_OUT");
        } else {
            appender = builder.newAppender("agent", "File").addAttribute("fileName", logFile).addAttribute("append", true);
        }
        appender.add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN));
        builder.add(appender);
        builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("agent")));
        return builder.build(false);
    }

    private static final class Log4jLogger implements IADLogger {
        private final Logger log;

        Log4jLogger(Logger log) {
            this.log = log;
        }

        @Override
        public void trace(String message) {
            log.trace(message);
        }

        @Override
        public void trace(String message, Throwable t) {
            log.trace(message, t);
        }

        @Override
        public void debug(String message) {
            log.debug(message);
        }

        @Override
        public void debug(String message, Throwable t) {
            log.debug(message, t);
        }

        @Override
        public void info(String message) {
            log.info(message);
        }

        @Override
        public void info(String message, Throwable t) {
            log.info(message, t);
        }

        @Override
        public void warn(String message) {
            log.warn(message);
        }

        @Override
        public void warn(String message, Throwable t) {
            log.warn(message, t);
        }

        @Override
        public void error(String message) {
            log.error(message);
        }

        @Override
        public void error(String message, Throwable t) {
            log.error(message, t);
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
            log.debug(message, params);
        }

        @Override
        public void traceParams(String message, Object... params) {
            log.trace(message, params);
        }
    }

    private static final class RateLimitLogger implements IADLogger {
        private final IADLogger delegate;
        private final int maxMessages;
        private final long periodMs;
        private long periodStart;
        private int count;

        RateLimitLogger(IADLogger delegate, int maxMessages, long periodMs) {
            this.delegate = delegate;
            this.maxMessages = maxMessages;
            this.periodMs = periodMs;
        }

        private synchronized boolean permit() {
            long now = System.currentTimeMillis();
            if (now - periodStart >= periodMs) {
                periodStart = now;
                count = 0;
            }
            if (count < maxMessages) {
                count++;
                return true;
            }
            return false;
        }

        @Override
        public void trace(String message) {
            if (delegate.isTraceEnabled() && permit()) {
                delegate.trace(message);
            }
        }

        @Override
        public void trace(String message, Throwable t) {
            if (delegate.isTraceEnabled() && permit()) {
                delegate.trace(message, t);
            }
        }

        @Override
        public void debug(String message) {
            if (delegate.isDebugEnabled() && permit()) {
                delegate.debug(message);
            }
        }

        @Override
        public void debug(String message, Throwable t) {
            if (delegate.isDebugEnabled() && permit()) {
                delegate.debug(message, t);
            }
        }

        @Override
        public void info(String message) {
            if (permit()) {
                delegate.info(message);
            }
        }

        @Override
        public void info(String message, Throwable t) {
            if (permit()) {
                delegate.info(message, t);
            }
        }

        @Override
        public void warn(String message) {
            if (permit()) {
                delegate.warn(message);
            }
        }

        @Override
        public void warn(String message, Throwable t) {
            if (permit()) {
                delegate.warn(message, t);
            }
        }

        @Override
        public void error(String message) {
            if (permit()) {
                delegate.error(message);
            }
        }

        @Override
        public void error(String message, Throwable t) {
            if (permit()) {
                delegate.error(message, t);
            }
        }

        @Override
        public boolean isDebugEnabled() {
            return delegate.isDebugEnabled();
        }

        @Override
        public boolean isTraceEnabled() {
            return delegate.isTraceEnabled();
        }

        @Override
        public void debugParams(String message, Object... params) {
            if (delegate.isDebugEnabled() && permit()) {
                delegate.debugParams(message, params);
            }
        }

        @Override
        public void traceParams(String message, Object... params) {
            if (delegate.isTraceEnabled() && permit()) {
                delegate.traceParams(message, params);
            }
        }
    }
}
