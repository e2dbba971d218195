/*
 * Builds the agent's object graph at start. It binds the install manager, properties, scheduler,
 * module utility and itself, then a config manager read from agent.properties. Next come the
 * configuration channel and the metric and event services, which share one report interval. It
 * publishes the graph through the static injector, starts the channel and wires transaction
 * monitoring. Finally it starts the snapshot and dynamic service managers and tells each running
 * service that all have started.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.java9.Java9Util;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.EventService;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.MetricService;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the agent's object graph and starts its services.
 */
public class LifeCycleManager implements ILifeCycleManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger(LifeCycleManager.class.getName());
    private static final String NODE_PROPERTIES_FILE = "agent.properties";

    /**
     * Null until the agent has started.
     */
    private static volatile ServiceComponent injector;

    private final IAgentInstallManager installManager;
    /**
     * Concurrent map keyed by service name. Only services whose start succeeded are put here, and
     * a second service with the same name replaces the first.
     */
    private final Map<String, Service> runningServices = new ConcurrentHashMap<String, Service>();
    private MetricService metricService;
    private EventService eventService;

    public LifeCycleManager(IAgentInstallManager installManager) {
        this.installManager = installManager;
    }

    public static ServiceComponent getInjector() {
        return injector;
    }

    /**
     * Builds the graph, the controller channel (which registers the node), the metric and event
     * handlers, and starts the services.
     */
    public void start() {
        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        ServiceComponent graph = new ServiceComponent();
        graph.bind(IAgentInstallManager.class, installManager);
        graph.bind(IAgentProperties.class, AgentProperties.getInstance());
        // Binds a method reference, so the scheduler is looked up each time it is requested rather
        // than once here.
        graph.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        graph.bind(IJava9Util.class, new Java9Util());
        graph.bind(ILifeCycleManager.class, this);

        File properties = new File(installManager.getRuntimeConfDirectory(), NODE_PROPERTIES_FILE);
        // The runtime conf directory takes priority. The conf directory is used whenever the
        // runtime file is missing, even if the fallback file is missing too.
        if (!properties.isFile()) {
            properties = new File(installManager.getConfDirectory(), NODE_PROPERTIES_FILE);
        }
        IConfigManager configManager = graph.bind(IConfigManager.class, new PropertiesFileConfigManager(properties, scheduler));

        ConfigurationChannel channel = new ConfigurationChannel(installManager, configManager, this);
        graph.bind(ConfigurationChannel.class, channel);
        graph.bind(IConfigurationChannel.class, channel);
        // Reads the interval in seconds, with 60 given as the fallback. The metric and event
        // services both use this one value.
        int interval = StringOperations.safeParseInteger(configManager.getNodeProperty("metric-report-interval-in-seconds"), 60);
        metricService = graph.bind(MetricService.class, new MetricService(channel, scheduler, interval));
        graph.bind(IMetricHandler.class, metricService);
        eventService = graph.bind(EventService.class, new EventService(channel, scheduler, interval));
        graph.bind(IEventHandler.class, eventService);
        // Published after every binding above and before the channel starts, so code that calls
        // getInjector from then on, such as ErrorSender, finds a complete graph.
        injector = graph;
        channel.start(scheduler);

        try {
            // The get forces the transaction monitoring service to be built here. A failure
            // anywhere in this block is logged, and startup continues with the services below.
            graph.get(TransactionMonitoringService.class);
            // The reporter gets suppliers that look into the graph when called, so its lookups
            // happen when it uses them, not while it is being built.
            graph.get(ErrorMonitor.class).setReporter(graph.bind(HTTPErrorCodeReporter.class,
                    HTTPErrorCodeReporter_Factory.create(() -> graph.get(ErrorMonitor.class),
                            () -> graph.get(TransactionMonitoringService.class),
                            () -> graph.get(IConfigurationChannel.class)).get()));
            graph.bind(CommandEventUtil.class, CommandEventUtil_Factory.create(() -> graph.get(JDBCConfiguration.class),
                    () -> graph.get(MongoMasker.class)).get());
        } catch (RuntimeException e) {
            logger.error("Cannot build the transaction monitoring service", e);
        }
        startService(graph, TransactionSnapshotService.class);
        // Started in this order. A failing service is logged and left out of runningServices, and
        // the next one is still started.
        startService(graph, DynamicServiceManager.class);
        // Runs only after every start above, so each service can rely on the others in the map
        // having started.
        for (Service service : runningServices.values()) {
            ((IAgentService) service).allServicesStarted();
        }
        logger.info("Agent services started: " + runningServices.keySet());
    }

    private void startService(ServiceComponent graph, Class<? extends IAgentService> type) {
        try {
            IAgentService service = graph.get(type);
            service.setServiceContext(new IServiceContext() {
            });
            // Both services are configured with no class name and an empty property map.
            service.configure(new ServiceConfig(null, Collections.<String, String>emptyMap()));
            service.start();
            runningServices.put(service.getName(), service);
        } catch (Exception e) {
            logger.error("Cannot start service " + type.getSimpleName(), e);
        }
    }

    public IMetricHandler getMetricHandler() {
        return metricService;
    }

    @Override
    public IEventHandler getEventHandler() {
        return eventService;
    }

    @Override
    public Map<String, Service> getRunningServices() {
        // Returns the live map, not a copy, so callers see services as they are added.
        return runningServices;
    }
}
