/*
 * Builds the agent's registration info from up to three XML config files and from system
 * properties, and records whether registration can go ahead. run first reads the files in order
 * into one map. putIfAbsent lets an earlier file win, so later files only fill gaps. Each
 * non-empty system property then overrides its key. The map becomes an AgentRegistrationInfo plus
 * the data pipeline flag, and any required key that is absent, or a port that parses to 0 or less,
 * marks the resolver unable to register. Before run is called, the getters return null and false.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registration info from controller-info.xml files (a later one fills what earlier ones leave empty) and properties.
 */
public class FullAgentRegistrationInfoResolver {

    public static final String APPLICATION_NAME = "application-name";
    public static final String TIER_NAME = "tier-name";
    public static final String NODE_NAME = "node-name";
    static final String AGENT_RUNTIME_DIR = "agent-runtime-dir";
    static final String CONTROLLER_HOST = "controller-host";
    static final String CONTROLLER_PORT = "controller-port";
    static final String DATA_PIPELINE_ENABLED = "data-pipeline-enabled";

    // element name -> system property that overrides it
    private static final String[][] KEYS = {
            {APPLICATION_NAME, "appdynamics.agent.applicationName"},
            {TIER_NAME, "appdynamics.agent.tierName"},
            {NODE_NAME, "appdynamics.agent.nodeName"},
            {AGENT_RUNTIME_DIR, "appdynamics.agent.runtime.dir"},
            {CONTROLLER_HOST, "appdynamics.controller.hostName"},
            {CONTROLLER_PORT, "appdynamics.controller.port"},
            {DATA_PIPELINE_ENABLED, null}};

    private final ILogger logger;
    private final String controllerConfigFile;
    private final String globalControllerConfigFile;
    private final String adGlobalControllerConfigFile;

    /**
     * Set only by run, and null until then.
     */
    private AgentRegistrationInfo agentRegistrationInfo;
    private boolean dataPipelineEnabled;
    private boolean unableToRegister;

    /**
     * Any of the three paths may be null or name something that is not a regular file; readFile
     * then skips it.
     */
    public FullAgentRegistrationInfoResolver(ILogger logger,
                                             ISelfServiceNameProvider selfServiceNameProvider,
                                             String controllerConfigFile,
                                             String globalControllerConfigFile,
                                             String adGlobalControllerConfigFile) {
        this.logger = logger;
        this.controllerConfigFile = controllerConfigFile;
        this.globalControllerConfigFile = globalControllerConfigFile;
        this.adGlobalControllerConfigFile = adGlobalControllerConfigFile;
    }

    public void run() {
        Map<String, String> values = new HashMap<>();
        // The order sets precedence: values in controllerConfigFile win over both global files,
        // and the global file wins over the last one.
        for (String file : new String[]{controllerConfigFile, globalControllerConfigFile, adGlobalControllerConfigFile}) {
            readFile(file, values);
        }
        for (String[] key : KEYS) {
            // The data pipeline key has no property name, so it can only come from the files.
            String property = key[1] == null ? null : SystemUtils.getProperty(key[1]);
            if (StringOperations.isNotEmpty(property)) {
                // Property values are trimmed here; file values were already trimmed by
                // elementText.
                values.put(key[0], property.trim());
            }
        }
        agentRegistrationInfo = new AgentRegistrationInfo(values.get(APPLICATION_NAME), values.get(TIER_NAME),
                values.get(NODE_NAME), values.get(AGENT_RUNTIME_DIR), values.get(CONTROLLER_HOST),
                StringOperations.safeParseInteger(values.get(CONTROLLER_PORT), 0));
        dataPipelineEnabled = StringOperations.safeParseBoolean(values.get(DATA_PIPELINE_ENABLED), false);

        List<String> missing = new ArrayList<>();
        for (String required : new String[]{CONTROLLER_HOST, CONTROLLER_PORT, APPLICATION_NAME, TIER_NAME}) {
            // The == comparison holds because required iterates over the same constant. A port
            // that is in the map but parses to 0 or less is reported as missing too.
            if (values.get(required) == null || (required == CONTROLLER_PORT && agentRegistrationInfo.getControllerPort() <= 0)) {
                missing.add(required);
            }
        }
        // Node name and runtime directory are not in the required list, so leaving them out does
        // not block registration.
        unableToRegister = !missing.isEmpty();
        if (unableToRegister) {
            logger.warn("Unable to register with the controller, missing " + missing);
        }
        logger.info("Resolved " + agentRegistrationInfo + ", data pipeline enabled " + dataPipelineEnabled);
    }

    private void readFile(String file, Map<String, String> values) {
        // A null path, or one that is not a regular file, is skipped with only a debug message.
        if (file == null || !new File(file).isFile()) {
            logger.debug("No controller config file at " + file);
            return;
        }
        try {
            Element root = parse(new File(file)).getDocumentElement();
            for (String[] key : KEYS) {
                String value = elementText(root, key[0]);
                // Empty elements are ignored, so a later file can still supply that key.
                // putIfAbsent keeps the value from whichever file gave it first.
                if (StringOperations.isNotEmpty(value)) {
                    values.putIfAbsent(key[0], value);
                }
            }
            logger.info("Read controller config file " + file);
        } catch (Exception e) {
            // A file that fails to parse adds no values, and run goes on with the remaining files.
            logger.warn("Cannot read controller config file " + file, e);
        }
    }

    public static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With DOCTYPE declarations disallowed, any file that contains one fails to parse, and
        // readFile skips it.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(file);
    }

    public static String elementText(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        // Takes the first element of that name at any depth under the root, trimmed. Returns null
        // when there is none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public AgentRegistrationInfo getAgentRegistrationInfo() {
        return agentRegistrationInfo;
    }

    /**
     * True after run if at least one required value was missing; false before run.
     */
    public boolean isUnableToRegister() {
        return unableToRegister;
    }

    public boolean isDataPipelineEnabled() {
        return dataPipelineEnabled;
    }
}
