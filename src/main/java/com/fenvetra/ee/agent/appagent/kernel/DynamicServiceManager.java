/*
 * Finds external services on disk, loads each into its own class loader, keeps it configured while
 * it runs, and stops it when its directory goes away. The constructor schedules run() on the
 * agent's global scheduler, and every poll goes through pollForNewServices. A poll first registers
 * this manager as an MBean. Only then does it scan the install directory, the runtime directory
 * and the node subdirectory. It starts, reconfigures or stops services and retries queued MBean
 * registrations. Services are keyed by directory name across several concurrent maps, and the
 * deactivated set is locked on for every access.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicDoubleImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.CustomImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Consolidates dynamic service management into a single location.
 * Clients can access this class via the <code>IDynamicServiceManager</code> interface.
 *
 */
@Singleton
@CustomImpl
public class DynamicServiceManager implements IAgentService, IAgentRunnable, IDynamicServiceManager, DynamicServiceManagerMBean, DoNotObfuscate
{

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceManager");
    private static final AgentAtomicDoubleImpl dummyReference = null;
    /**
     * Default MBean "type" key value, replaced in the static block below when the system property
     * is set.
     */
    public static String MBEAN_TYPE_VALUE = DynamicServiceManager.class.getSimpleName();

    static {
    	MBEAN_TYPE_VALUE = SystemUtils.getProperty("appdynamics.service.manager.mbean.name", MBEAN_TYPE_VALUE);
	}

    /**
     * The fifth failed or not-yet-ready registration poll is logged as a warning; only the first
     * is logged at info.
     */
    private static final int NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD = 5;
    private static final String LOGGER_PREFIX = "com.fenvetra.dynamicservice.";

    public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = "external-service-directory";
    public static final String SERVICE_COMMANDS_FILE_PROP_NAME = "service-commands-file-name";
    public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = "service-commands-results-file-name";
    public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT = "external-services";
    public static final String SERVICE_COMMANDS_FILE_DEFAULT = "serviceCommands.txt";
    public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = "serviceCommandsResults.txt";

   	/**
   	 * Delay before the first poll and the period between polls, each read from a system property
   	 * and falling back to 30 seconds.
   	 */
   	public static final int INITIAL_DELAY_IN_SECONDS = StringOperations.safeParseInteger(SystemUtils.getProperty("appdynamics.dynamic.service.manager.initial.delay"), 30 /* seconds */);
   	public static final int POLL_INTERVAL_IN_SECONDS = StringOperations.safeParseInteger(SystemUtils.getProperty("appdynamics.dynamic.service.manager.polling.interval"), 30 /* seconds */);

   	/**
   	 * When true, the MBean is registered on the first poll instead of waiting for the JMX finder
   	 * delay.
   	 */
   	public static final boolean REGISTER_MBEAN_IMMEDIATELY = StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.dynamic.service.manager.register.mbean.immediately"), false);

   	public static final String SERVICE_PROPERTIES = "service.properties";

    private static final Collection<File> EMPTY_FILE_COLLECTION = Collections.emptyList();

    /**
     * Key under which a service's config properties hold the last seen modification time of its
     * service.properties file.
     */
    private static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME = SERVICE_PROPERTIES + ".last.modified.time";
    
    private final DynamicServiceJarParser dynamicServiceJarParser;

    private String serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
    private String serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
    
    /**
     * Last seen command-file modification time per scanned directory, keyed by absolute path; 0
     * means never scanned and 1 means scanned with no command file.
     */
    private final Map<String, Long> serviceCommandFileLastModifiedTimeMap = new HashMap<String, Long>();
    
    /**
     * Running services keyed by their directory name; an entry is added only after the service
     * started successfully.
     */
    private final Map<String, IDynamicService> dynamicServiceMap = new ConcurrentHashMap<String, IDynamicService>();
    /**
     * Service name to the absolute path of the directory it was started from, used to detect
     * deleted directories.
     */
    private final Map<String, String> dynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String, String>();
    /**
     * Directory modification time at the last visit, keyed by absolute path; a missing entry means
     * the directory is new.
     */
    private final Map<String, Long> lastVisitedTimeForDs = new ConcurrentHashMap<String, Long>();
    
    /**
     * Config properties of each service, by name; its keys also form the list returned by
     * getRegisteredDynamicServices.
     */
    private final Map<String, Map<String, String>> servicePropertiesMap = new ConcurrentHashMap<String, Map<String, String>>();
	/**
	 * Names of services that must not be started or hot-enabled; every read and write locks on
	 * this set.
	 */
	private final Set<String> deactivatedServices = new BoundedHashSet(500, "AgentOperationService", "DynamicServiceManager-deactivatedServices-limit");
    
    private final JMXServiceConfig jmxServiceConfig;

    private final IConfigManager configManager;

    /**
     * Registrations that the MBean manager could not complete yet; retried on every poll and
     * before each new registration.
     */
    private final List<PendingMBeanRegistration> pendingMBeanRegistrations = new ArrayList<PendingMBeanRegistration>();

    private IServiceContext serviceContext;

    /**
     * Directory containing external services
     */
    private File installServicesDir;

    /**
     * Runtime directory containing external services
     */
    private File runtimeServicesDir;

    private String nodeName;

    private volatile boolean isMBeanEnabled = true;
    
    private volatile boolean mbeanRegistered;

    /**
     * Name set through setObjectName and returned by getObjectName; registration itself uses
     * getMBeanObjectName.
     */
    private ObjectName on;

    private DynamicServiceMBeanManager mbeanManager;
    
    private boolean usingMessageWritten;

    private DynamicServiceManagerCommandFileProcessor commandFileProcessor; // lazy instantiated
    
    /**
     * Handle of the recurring poll, cancelled when configure fails.
     */
    private IAgentScheduledFuture future = null;

	/**
	 * Start of the JMX finder delay, measured from construction.
	 */
	private long serviceStartTime;

	private int numRegistrationAttempts;

	private final IJava9Util java9Util;
	
	private final IAgentInstallManager installManager;

	/**
	 * Data pipeline enablement configuration
	 */
	private final DataPipelineConfiguration dataPipelineConfiguration;
    

    @Inject
    public DynamicServiceManager (
    		DynamicServiceManagerCommandFileProcessor commFileProcessor, 
    		DynamicServiceJarParser dynamicServiceJarParser,
    		DynamicServiceMBeanManager beanManager, 
    		IAgentSchedulerManager schedulerManager, 
    		JMXServiceConfig jmxServiceConfig, 
    		IConfigManager configManager,
			IJava9Util java9Util, 
			IAgentInstallManager installManager,
			DataPipelineConfiguration dataPipelineConfiguration
			)
    {
    	// The processor may still be null here; pollDirectoryForNewServices creates one on first
    	// need.
    	this.commandFileProcessor = commFileProcessor;
        this.dynamicServiceJarParser = dynamicServiceJarParser;
        this.serviceStartTime = System.currentTimeMillis();
        this.mbeanManager = beanManager;

        this.jmxServiceConfig = jmxServiceConfig;
        this.configManager = configManager;
        this.java9Util = java9Util;
        this.installManager = installManager;

        logger.info("Scheduling DynamicServiceManager at interval of " + POLL_INTERVAL_IN_SECONDS + " seconds");
		// Polling starts here, before configure has set the service directories; polls that run
		// with both directories null scan nothing.
		future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this, INITIAL_DELAY_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
				
		if (JavaVersionUtil.isJava9orHigher()) {
			// On Java 9 and later, the package holding IDynamicService is exported to all unnamed
			// modules.
			java9Util.addExportsToAll(java9Util.getModuleForClass(getClass()), PACKAGES_TO_EXPORT_TO_ALL_UNNAMED);
		}
		
		this.dataPipelineConfiguration = dataPipelineConfiguration;
		
    }

    private void cancelFuture()
    {
        try
        {
            // Passing false lets a poll already in progress finish instead of interrupting it.
            future.cancel(false);
        }
        catch(Throwable t)
        {
            logger.error("Exception: " + t.toString() + " caught trying to cancel IAgentScheduledFuture", t);
            return;
        }
    }

    /**
     * Returns true when this manager is, or is now, registered. Until the JMX finder delay has
     * passed (unless immediate registration is set) it returns false without trying. Example: with
     * a 60-second delay and default timing, polls are skipped until the first poll after 60
     * seconds, which registers.
     */
    private boolean registerMBean()
    {
    	boolean bReturn = true;
    	if (!mbeanRegistered)
    	{
    		try
    		{
    			bReturn = false;
    			long currentTime = System.currentTimeMillis();
    			// Seconds are widened to milliseconds as a long before being added to the start
    			// time.
    			boolean hasMBeanDelayElapsed = serviceStartTime + (jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds() * 1000L) < currentTime;
    			if (REGISTER_MBEAN_IMMEDIATELY || hasMBeanDelayElapsed)
    			{
    				// Registration counts as done only when a non-null name comes back; a queued
    				// registration returns the requested name, so it also counts.
    				bReturn = mbeanRegistered = (registerMBean(this, getMBeanObjectName(), null) != null );
    			}
    		}
    		catch (Throwable t)
    		{
    			logger.error("Unable to register MBean for DynamicServiceManager", t);
    			// After an exception this poll still returns false, but the flag makes every later
    			// call return true, so scanning proceeds without the MBean.
    			mbeanRegistered = true;
    		}
    	}
    	
    	return bReturn;
    }

	private ObjectName getMBeanObjectName() throws MalformedObjectNameException
	{

		Hashtable<String,String> mbeanAttributes = new Hashtable<String,String>();
		mbeanAttributes.put("type", MBEAN_TYPE_VALUE);
		// Builds a name in a fixed domain with a single "type" key.
		return new ObjectName("AppDynamics", mbeanAttributes);
	}



	@Override
	public void run() {
    	try
    	{
        	// Every Throwable is caught here so that no exception escapes to the scheduler.
        	pollForNewServices();
    	}
    	catch (Throwable t)
    	{
 			logger.error("Error occurred while polling for new services", t);
    	}
    }

    private void pollForNewServices() throws IOException, ConfigException
    {
    	if (isMBeanEnabled)
        {
            // The directory list is logged once per configuration; configure and
            // setExternalServiceDirectory clear the flag to log it again.
            if (!usingMessageWritten)
            {
                final StringBuilder sb = new StringBuilder();
                if (installServicesDir != null)
                {
                	sb.append(installServicesDir.getAbsolutePath());
                }
                if (runtimeServicesDir != null)
                {
                	if (sb.length() > 0)
                	{
                		sb.append(", ");
                	}
                	sb.append(runtimeServicesDir.getAbsolutePath());
                	if (nodeName != null) {
                		sb.append(", ").append(runtimeServicesDir.getAbsolutePath()).append(File.separator).append(nodeName);
                	}
                }
                logger.info("Using services directories [" + sb.toString() + "]");
                usingMessageWritten = true;
            }

            // Directories are scanned only after MBean registration succeeds; until then each poll
            // just counts an attempt.
            if (registerMBean())
            {
				final List<File> listOfAllServiceDirectories = new ArrayList<File>();
				if (installServicesDir != null)
				{
					listOfAllServiceDirectories.addAll(pollDirectoryForNewServices(installServicesDir, null));
				}
				if (runtimeServicesDir != null)
				{
					// The node directory name is skipped in this scan because it is scanned on its
					// own just below as a services root.
					listOfAllServiceDirectories.addAll(pollDirectoryForNewServices(runtimeServicesDir, nodeName));
					if (nodeName != null) 
					{
						// Also poll for services in {runtimeServicesDir}/{node-directory}
						File nodeSpecificServicesDir = new File(runtimeServicesDir, nodeName);
						listOfAllServiceDirectories.addAll(pollDirectoryForNewServices(nodeSpecificServicesDir, null));
                	}
				}
                // Uses the directories found by all three scans, so a service is stopped only when
                // its directory is absent from every root.
                deleteRemovedServices(listOfAllServiceDirectories);
                registerPendingMBeans();
            }
            else if (numRegistrationAttempts++ == 0)
            {
                logger.info("Mbean registration failed or not ready");
            }
            else if (numRegistrationAttempts == NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD)
            {
                logger.warn(String.format("%d Mbean registration attempts have failed", NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD));
            }
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("pollForNewServices - isMBeanEnabled == false");
            }
        }
    }

    /**
     * Scans one root: each subdirectory except the ignored one is handed to
     * processDynamicServiceDirectory and collected, and a changed command file is run. Returns the
     * collected directories, or the shared empty list when the root is missing or cannot be
     * listed.
     */
    private Collection<File> pollDirectoryForNewServices(File directory, String subDirectoryToIgnore)
    	throws IOException, ConfigException
    {
		Collection<File> returnCollection = EMPTY_FILE_COLLECTION;
		long serviceCommandFileLastModifiedTime;
		final Long serviceCommandFileLastModifiedTimeObj = serviceCommandFileLastModifiedTimeMap.get(directory.getAbsolutePath());
		if (serviceCommandFileLastModifiedTimeObj != null) {
			serviceCommandFileLastModifiedTime = serviceCommandFileLastModifiedTimeObj.longValue();
		} else {
			serviceCommandFileLastModifiedTime = 0L;
		}
        final long originalServiceCommandFileLastModifiedTime = serviceCommandFileLastModifiedTime;
		if (directory.isDirectory())
		{
			final File[] services = directory.listFiles();
			if (services != null)
			{
                returnCollection = new ArrayList<File>();
				for(File serviceDir : services)
				{
                    if (serviceDir.isDirectory())
                    {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Service directory " + serviceDir.getAbsolutePath());
                        }
                        if (subDirectoryToIgnore == null || !subDirectoryToIgnore.equals(serviceDir.getName())) {
                            returnCollection.add(serviceDir);
                            processDynamicServiceDirectory(serviceDir);
                        }
                    }
                    else if (serviceDir.getName().equals(serviceCommandsFileName) && serviceDir.lastModified() > serviceCommandFileLastModifiedTime)
                    {
                        // A command file present at the first scan of a root is only recorded, not
                        // run. Example: stored 1 (root seen, no file) and file time 5000 runs the
                        // file; stored 0 and file time 5000 just records 5000.
                        if (serviceCommandFileLastModifiedTime > 0)
                        {
                            if (commandFileProcessor == null) {
                            	commandFileProcessor = new DynamicServiceManagerCommandFileProcessor(mbeanManager);
                            }

                            final File resultsFile = new File(directory, serviceCommandsResultsFileName);
                            // The processor returns counts in which index 0 is successes and index
                            // 1 failures, as used in the controller notification.
                            final int[] result = commandFileProcessor.processCommands(serviceDir, resultsFile);
                            notifyControllerCommandFileProcessed(serviceDir, resultsFile, result);
                        }
                        serviceCommandFileLastModifiedTime = serviceDir.lastModified();
                    }
				}
			}
		}
        // Marks the root as scanned even when it had no command file, so a file that appears later
        // is newer than 1 and gets run.
        if (serviceCommandFileLastModifiedTime == 0) serviceCommandFileLastModifiedTime = 1;
        // The map is written only when the value changed.
        if (serviceCommandFileLastModifiedTime != originalServiceCommandFileLastModifiedTime)
        {
            serviceCommandFileLastModifiedTimeMap.put(directory.getAbsolutePath(), serviceCommandFileLastModifiedTime);
        }
		return returnCollection;
	}

	/**
	 * Decides the fate of one service directory in this order: skip if deactivated, skip and stop
	 * if it is the disabled data pipeline, start if never seen, otherwise reconfigure if running
	 * or start if its modification time changed.
	 */
	protected void processDynamicServiceDirectory(File serviceDir)
	throws IOException, ConfigException
	{
		synchronized (deactivatedServices) {
			if (deactivatedServices.contains(serviceDir.getName())) {
				if (logger.isDebugEnabled()) {
					logger.debug(serviceDir.getName() + " is deactivated");
				}
				return;
			}
		}
		
		// Stop DataPipeline Service if disabled at runtime
		if (checkAndStopDataPipelineService(serviceDir)) {
			if (logger.isDebugEnabled()) {
				logger.debug(serviceDir.getName() + " is not enabled, Service will not be started");			
			}
			return;
		}
		Long lastVisitedTime = lastVisitedTimeForDs.get(serviceDir.getAbsolutePath());
		long lastModifiedTime = serviceDir.lastModified();

		if (lastVisitedTime == null) {
			lastVisitedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
			// The visit time is recorded before starting, so a failed start is retried only after
			// the directory's modification time changes.
			startNewDynamicService(serviceDir);
			return;
		}
		boolean isAlreadyStarted = dynamicServiceMap.containsKey(serviceDir.getName());
		if (lastModifiedTime == lastVisitedTime) {
			// Nothing changed in DS directory, no need to process.
			if (logger.isDebugEnabled()) {
				logger.debug(serviceDir.getName() + " directory is unchanged");
			}
				
			if (isAlreadyStarted) {
				// Even an unchanged directory is checked, because editing service.properties
				// inside it may not change the directory's own time.
				processDynamicServiceConfigs(serviceDir);
			}
			return;
		}
		// Update Last visited time for DS directory
		lastVisitedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
		
		if (isAlreadyStarted) {
			processDynamicServiceConfigs(serviceDir);
			return;
		}
		startNewDynamicService(serviceDir);
		return;
    }

	/**
	 * Reparses the service and reconfigures it when its service.properties file is newer than the
	 * time stored in its properties. Example: stored 1000 and file time 2000 reparse and replace
	 * the stored properties. Returns early when no properties file path is stored.
	 */
	private void processDynamicServiceConfigs (File serviceDir) throws IOException,	ConfigException {
		String servicePropsFilePath = servicePropertiesMap.get(serviceDir
				.getName()).get(SERVICE_PROPERTIES);
		if(servicePropsFilePath==null) return;
		long servicePropsLastModifiedTime = StringOperations.safeParseLong(servicePropertiesMap.get(serviceDir.getName()).get(SERVICE_PROPERTIES_LAST_MODIFIED_TIME));
		File servicePropsFile = new File(servicePropsFilePath);
		long servicePropsFileLastModified = servicePropsFile.lastModified();

		if (servicePropsFileLastModified > servicePropsLastModifiedTime) {
			IDynamicService service = dynamicServiceMap.get(serviceDir.getName());
			try {
				// A failed reparse or reconfiguration is logged; the old properties stay, so the
				// same change is tried again on the next poll.
				IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir.getAbsolutePath(), serviceDir.getName());
				service.configure(serviceInfo.getConfiguration());
				servicePropertiesMap.put(serviceDir.getName(), serviceInfo.getConfiguration().getConfigProperties());
			} catch (Exception ex) {
				logger.error("Failed service reconfiguration for " + serviceDir.getName(), ex);
			}
		}
	}

	/**
	 * Parses the service descriptor, builds a class loader over the service jar and any jars in
	 * its lib directory, then instantiates and starts the service class. All failures are logged,
	 * never thrown. A null descriptor means no service and is logged only at debug.
	 */
	private void startNewDynamicService(File serviceDir)
	{
		String serviceName = serviceDir.getName();
		try
		{
			IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir.getAbsolutePath(), serviceName);
			if (serviceInfo == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Could not get service info for " + serviceName);
				}
				return;
			}
	
			String serviceClassName = serviceInfo.getConfiguration().getServiceImplementationClassName();
			logger.info("Service class name " + serviceClassName);
			// Each service gets its own class loader whose parent is this class's loader.
			DynamicServiceClassLoader serviceClassLoader = new DynamicServiceClassLoader(this.getClass().getClassLoader(), logger, java9Util);
			String serviceJar = serviceInfo.getServiceJarFileName();
			serviceClassLoader.addJarFile(serviceJar);
			if(new File(serviceDir + File.separator + "lib").exists()){
				serviceClassLoader.addDirectoryContainingJars(serviceDir + File.separator + "lib");
			}
			@SuppressWarnings("unchecked")
			Class<? extends IDynamicService> serviceClass = (Class<? extends IDynamicService>) serviceClassLoader.loadClass(serviceClassName);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Loaded class " + serviceClass);
			}
			
			if(JavaVersionUtil.isJava9orHigher()) {
				// Associate the loaded service's module with its class loader
				serviceClassLoader.setServiceModule(java9Util.getModuleForClass(serviceClass));
			}
			
			IDynamicService service = (IDynamicService) ReflectionUtility.newInstance(serviceClass);
			try
			{
				
				// Context, configuration and manager are set before start; the maps are filled
				// only after start returns, so a failed start leaves no trace in them.
				service.setServiceContext(serviceContext);
				service.configure(serviceInfo.getConfiguration());
				service.setDynamicServiceManager(this);
				service.start();
				dynamicServiceMap.put(serviceName, service);
				dynamicServiceHomeDirectoryMap.put(serviceName, serviceDir.getAbsolutePath());
				servicePropertiesMap.put(serviceName, serviceInfo.getConfiguration().getConfigProperties());
			} catch (Exception ex) {
				logger.error("Failed service startup for " + serviceName, ex);
				
				// A service that fails to set up or start is stopped, and no start event is sent.
				service.stop();
				return;
			}
			notifyControllerNewServiceStarted(serviceName, serviceClassName);
		}
		catch(Exception ex)
		{
			logger.error("Failed service initialization for " + serviceName, ex);
		}
	}

	/**
	 * Stops and forgets every service whose home directory path matches none of the scanned
	 * directories, comparing absolute paths. Removal goes through the iterator so the map can
	 * change during the loop.
	 */
	private void deleteRemovedServices(final List<File> serviceDirectories) {
		final Iterator<Map.Entry<String, String>> iter = dynamicServiceHomeDirectoryMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String,String> nextServiceEntry = iter.next();
			final String serviceName = nextServiceEntry.getKey();
			final String serviceDirName = nextServiceEntry.getValue();
			boolean found = false;
			for (File nextFile : serviceDirectories) {
				if (nextFile.getAbsolutePath().equals(serviceDirName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Delete the services
				stopDynamicService(serviceName);
				servicePropertiesMap.remove(serviceName);
				iter.remove();
			}
		}
	}

	/**
	 * Removing from the running map first means a name already gone is ignored, and a failing stop
	 * still leaves the service removed.
	 */
	private void stopDynamicService(String serviceName) {
		final IDynamicService serviceToDelete = dynamicServiceMap.remove(serviceName);
		if (serviceToDelete != null) {
			try {
				serviceToDelete.stop();
				logger.info("Dynamic service " + serviceName + " has been stopped and removed because directory no longer exists");
				notifyControllerNewServiceStopped(serviceName);
			} catch (Throwable t) {
				logger.error("Unable to delete service: " + serviceName, t);
			}
		}
		
	}
	
	/**
	 * Each notifier builds an info-level agent event and hands it to an ErrorSender on the global
	 * scheduler.
	 */
	private void notifyControllerNewServiceStarted(String serviceName, String serviceClassName)
	{
		AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO, EventType.AGENT_EVENT, null
				,"Started dynamic service: " + serviceName + ".  Startup class: " + serviceClassName);
		IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
		new ErrorSender(eventData, scheduler).attemptToSend();
	}
	
	private void notifyControllerNewServiceStopped(String serviceName)
	{
		AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO, EventType.AGENT_EVENT, null
				,"Dynamic service: " + serviceName + " was stopped because service directory was deleted");
		IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
		new ErrorSender(eventData, scheduler).attemptToSend();
	}

	private void notifyControllerCommandFileProcessed(final File inputFile, final File resultsFile, final int[] resultCounts)
	{
		AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO, EventType.AGENT_EVENT, null
				,"Dynamic service command file: " + inputFile.toString() + " was processed.  " + Integer.toString(resultCounts[0]) + " commands successfully processed.  " + Integer.toString(resultCounts[1]) + " commands failed.  Results file: " + resultsFile.toString());
		IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
		new ErrorSender(eventData, scheduler).attemptToSend();
	}


	public String getName()
	{
		return DynamicServiceManager.class.getSimpleName();
	}

	@Override
	public void setServiceContext(IServiceContext serviceContext)
	{
		this.serviceContext = serviceContext;
	}

	@Override
	public void configure(IServiceConfig serviceConfig) throws ConfigException
	{
		try
		{
			String externalServiceDirPath = serviceConfig.getConfigProperties().get(EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);
			if (externalServiceDirPath != null)
			{
				installServicesDir = new File(externalServiceDirPath);
				// A configured path that does not exist or is not a directory is dropped, then
				// rebuilt below relative to the agent install directory.
				if (! installServicesDir.exists() || !installServicesDir.isDirectory()) {
					installServicesDir = null;
				}
			}
			if (installServicesDir == null)
			{
				// default if no directory specified in property, or old directory does not exist / is not a directory
				String fullServiceDirPath = installManager.getInstallDir() + File.separator + (externalServiceDirPath != null ? externalServiceDirPath : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
				installServicesDir = new File(fullServiceDirPath);
			}

            serviceCommandsFileName = serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
            if (serviceCommandsFileName == null) {
                serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
            }

            serviceCommandsResultsFileName = serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
            if (serviceCommandsResultsFileName == null) {
            	serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
            }

            final AgentProperties agentProps = AgentProperties.getInstance();
			final String runtimeServicesDirName = agentProps.getAgentRuntimeDir();
			if (runtimeServicesDirName != null)
			{
				// The runtime root uses the same relative name under the agent runtime directory.
				runtimeServicesDir = new File(runtimeServicesDirName, externalServiceDirPath != null ? externalServiceDirPath : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
				// When the two roots resolve to the same path, the install root is cleared so the
				// directory is scanned only once.
				if (runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath()))
				{
					installServicesDir = null;
				}
			}
			// Set only when the install manager reports a node name; the poller then also scans
			// the runtime root's node subdirectory.
			nodeName = agentProps.getInstallManager().isNodeNameSet() ? agentProps.getInstallManager().getNodeDirName() : null;

			usingMessageWritten = false;
		}
		catch(Throwable t)
		{
			// Any configuration failure cancels the scheduled polling, so no directories are
			// scanned afterwards.
			logger.error("Exception: " + t.toString() + " caught trying to configure DynamicServiceManager", t);
			if (future != null)
			{
				cancelFuture();
			}
			return;
		}
	}

	@Override
	public void start() throws ServiceStartException
	{
	}

	@Override
	public void allServicesStarted()
	{
	}

	public void stop() throws ServiceStopException
	{
	}

	@Override
    public void hotDisable()
    {
		// Services named in the deactivated set keep their state; the lock also keeps the set
		// stable during the loop.
		synchronized (deactivatedServices) {
			for (IDynamicService service : dynamicServiceMap.values()) {
				if (!deactivatedServices.contains(service.getName())) {
					service.hotDisable();
				}
			}
		}
    }

	@Override
    public void hotEnable()
    {
		synchronized (deactivatedServices) {
			for (IDynamicService service : dynamicServiceMap.values()) {
				if (!deactivatedServices.contains(service.getName())) {
					service.hotEnable();
				}
			}
		}
    }

	/**
	 * Registers an MBean on behalf of a service, retrying queued registrations first. When the
	 * manager returns null the request is queued and the requested name is returned anyway, so
	 * callers cannot tell a queued registration from a completed one.
	 */
	public synchronized ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService)
    {
        final ObjectName regObjectName;

        registerPendingMBeans();

        regObjectName = _registerMBean(mbean, on, associatedService);
        if (regObjectName == null)
        {
            pendingMBeanRegistrations.add(new PendingMBeanRegistration(mbean, on, associatedService));
            return on;
        }

        return regObjectName;
    }

    /**
     * Retries each queued registration and drops the ones that now succeed; failures stay queued
     * for the next poll.
     */
    private synchronized void registerPendingMBeans()
    {
        final Iterator<PendingMBeanRegistration> iterator = pendingMBeanRegistrations.iterator();

        while(iterator.hasNext())
        {
            final PendingMBeanRegistration reg = iterator.next();
            if ( _registerMBean(reg.mbean, reg.on, reg.associatedService) != null)
            {
                iterator.remove();
            }
        }
    }

    private ObjectName _registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService)
    {
        return mbeanManager.registerMBean(mbean, on, associatedService);
    }

	public void deregisterMBean(ObjectName on)
	{
		mbeanManager.deregisterMBean(on);
    }

	public String[] getMBeanServerDomainNames()
	{
		return mbeanManager.getMBeanServerDomainNames();
    }

	public ObjectName getObjectName()
	{
		return this.on;
	}

	public String getNodeProperty(String key)
	{
		return configManager.getNodeProperty(key);
	}

	public boolean isEnabled()
	{
		return this.isMBeanEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.isMBeanEnabled = enabled;
	}

	@Override
	public String getDynamicServiceMBeanObjectNames()
	{
		return mbeanManager.getDynamicServiceMBeanObjectNames();
	}

    @Override
    public String getRegisteredDynamicServices()
    {
        final StringBuilder returnString = new StringBuilder();
        // Returns the names of services with stored properties, comma-separated, in the map's
        // iteration order.
        for (Iterator<String> nextIter= servicePropertiesMap.keySet().iterator(); nextIter.hasNext(); )
        {
            if (returnString.length() > 0)
            {
                returnString.append(",");
            }
            String nextService = nextIter.next();
            returnString.append(nextService);
        }
        return returnString.toString();
    }

    @Override
	public void deactivateService(String serviceName) {
		synchronized (deactivatedServices) {
			deactivatedServices.add(serviceName);
		}
		final IDynamicService service = dynamicServiceMap.get(serviceName);
		if (service != null) {
			service.hotDisable();
		}
	}

    @Override
	public void activateService(String serviceName) {
		boolean reEnable = false;
		synchronized (deactivatedServices) {
			reEnable = deactivatedServices.remove(serviceName);
		}
		if (reEnable) {
			final IDynamicService service = dynamicServiceMap.get(serviceName);
			if (service != null) {
				service.hotEnable();
			}
		}
	}

	@Override
	public void setObjectName(ObjectName on)
	{
		this.on = on;
	}

    public IADLogger createLogger(String name)
    {
        // Logger names are prefixed so that dynamic service loggers share one hierarchy.
        return ADLoggerFactory.getLogger(LOGGER_PREFIX + name);
    }

	@Override
	public String getExternalServiceDirectory()
	{
		String externalServiceDir = null;
		if (installServicesDir != null) {
			externalServiceDir = installServicesDir.toString();
		} else {
			externalServiceDir = runtimeServicesDir.toString();
		}
		return externalServiceDir;
	}

	@Override
	public void setExternalServiceDirectory(String dirName)
	{
		// The new root takes effect on the next poll, whose directory log line is written again.
		installServicesDir = new File(dirName);
        usingMessageWritten = false;
	}

    private static final String[] PACKAGES_TO_EXPORT_TO_ALL_UNNAMED = new String[] {
    		// package of IDynamicService, exported to all unnamed modules on Java 9+
    	IDynamicService.class.getPackage().getName()};

    /**
     * Arguments of a registration that did not complete yet, kept for retry.
     */
    private class PendingMBeanRegistration
    {
        private final IDynamicMBeanBase mbean;
        private final ObjectName on;
        private final IDynamicService associatedService;

        public PendingMBeanRegistration(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
            this.mbean = mbean;
            this.on = on;
            this.associatedService = associatedService;
        }
    }

	/**
	 * Returns true when the directory is the data pipeline service and either the install manager
	 * or the pipeline configuration has it disabled; the caller then skips the directory. A
	 * running pipeline is stopped and every trace of it is cleared, including its visit time, so
	 * re-enabling it later starts it as a new service.
	 */
	boolean checkAndStopDataPipelineService(File serviceDir) {
		String serviceName = serviceDir.getName();
		if (!serviceName.equals("datapipeline")) {
			return false;
		}
		
		if(!installManager.isDataPipelineEnabled() || !dataPipelineConfiguration.isDataPipelineEnabled()) {
			if (dynamicServiceMap.containsKey(serviceName)) {
				stopDynamicService(serviceName);
				dynamicServiceHomeDirectoryMap.remove(serviceName);
				servicePropertiesMap.remove(serviceName);
				lastVisitedTimeForDs.remove(serviceDir.getAbsolutePath());
				
			}
			return true;
		}
		return false;
	}

}
