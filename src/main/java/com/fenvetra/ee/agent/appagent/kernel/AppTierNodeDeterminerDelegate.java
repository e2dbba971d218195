/*
 * Resolves the application, tier and node names for an agent installed under a base directory. A
 * new resolver is run over three config paths on each call: the chosen controller file, the base
 * conf file and the global one. A missing node name falls back to the host name. It also checks a
 * version string against this jar's own version. Two named generic functions compare the names
 * with the chosen controller file and write them into it. That file starts as
 * conf/controller-info.xml under the base directory, and setControllerConfigFile can redirect it.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.string.StringOperations;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import static com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver.APPLICATION_NAME;
import static com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver.NODE_NAME;
import static com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver.TIER_NAME;

/**
 * Application, tier and node names as the agent installed under a base directory resolves them.
 */
public class AppTierNodeDeterminerDelegate implements IAppTierNodeDeterminer {

    private static final ILogger logger = new SysOutLogger("AppTierNodeDeterminer");

    /**
     * The order matches the arguments of the generic functions: index 0 is the application, 1 the
     * tier and 2 the node.
     */
    private static final String[] NAME_ELEMENTS = {APPLICATION_NAME, TIER_NAME, NODE_NAME};

    private final String baseInstallDirectory;
    /**
     * Not final, because setControllerConfigFile replaces it. getAppTierNode and both generic
     * functions read it on each call.
     */
    private String controllerConfigFile;

    public AppTierNodeDeterminerDelegate(String baseInstallDirectory) {
        this.baseInstallDirectory = baseInstallDirectory;
        this.controllerConfigFile = baseConfigFile();
    }

    private String baseConfigFile() {
        return baseInstallDirectory + File.separator + "conf" + File.separator + "controller-info.xml";
    }

    @Override
    public void setControllerConfigFile(String controllerConfigFile) {
        this.controllerConfigFile = controllerConfigFile;
    }

    @Override
    public String[] getAppTierNode() {
        // baseConfigFile() is passed on its own, so the base conf file stays one of the sources
        // even after setControllerConfigFile pointed the chosen file elsewhere. Building a new
        // resolver per call picks up file edits made in between.
        FullAgentRegistrationInfoResolver resolver = new FullAgentRegistrationInfoResolver(logger, null,
                controllerConfigFile, baseConfigFile(),
                AgentInstallManagerHelper.getAdGlobalControllerConfigFileName(baseInstallDirectory));
        resolver.run();
        AgentRegistrationInfo info = resolver.getAgentRegistrationInfo();
        String node = info.getApplicationComponentNodeName();
        // An empty node name is replaced by the local host name. If that lookup throws, a warning
        // is logged and the empty value is returned as it was.
        if (StringOperations.isEmpty(node)) {
            try {
                node = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                logger.warn("Error in getting host name " + e.getMessage());
            }
        }
        // Same order as NAME_ELEMENTS: application, tier, node.
        return new String[]{info.getApplicationName(), info.getTierName(), node};
    }

    // Compatible: the same major version as the agent's own, and not newer than it
    @Override
    public boolean isCompatibleWithJavaAgent(String javaAgentVersion) {
        // The version comes from this class's package, which normally means the jar manifest's
        // Implementation-Version. When there is none, no version is reported as compatible.
        String own = AppTierNodeDeterminerDelegate.class.getPackage().getImplementationVersion();
        if (own == null || javaAgentVersion == null) {
            return false;
        }
        int[] given = versionNumbers(javaAgentVersion);
        int[] mine = versionNumbers(own);
        // Example with own version 4.5.2: given 4.5 gives [4,5], which compares below [4,5,2] as a
        // shorter prefix, so it is compatible. Given 4.6.0 compares above, so it is not. Given 3.9
        // has a different major, so it is not.
        return given[0] == mine[0] && Arrays.compare(given, mine) <= 0;
    }

    private static int[] versionNumbers(String version) {
        // Trims the string and splits on dots, so 4.5.2 becomes [4,5,2]. A part that does not
        // parse gets the fallback -1 passed here.
        return Arrays.stream(version.trim().split("\\.")).mapToInt(s -> StringOperations.safeParseInteger(s, -1)).toArray();
    }

    // Arguments: application, tier and node name; a null name is not checked or written.
    @Override
    public Object executeGenericFunction(String functionName, Object... args) throws UnsupportedOperationException {
        if (AppTierNodeDeterminer.ARE_CONFIG_FILE_CHANGES_REQUIRED_FUNCTION_NAME.equals(functionName)) {
            return areConfigFileChangesRequired(args);
        }
        if (AppTierNodeDeterminer.MAKE_CONFIG_FILE_CHANGES_FUNCTION_NAME.equals(functionName)) {
            return makeConfigFileChanges(args);
        }
        throw new UnsupportedOperationException("Unsupported function " + functionName);
    }

    // True when the file does not hold each given name
    private Boolean areConfigFileChangesRequired(Object[] args) {
        File file = new File(controllerConfigFile);
        try {
            Element root = file.isFile() ? FullAgentRegistrationInfoResolver.parse(file).getDocumentElement() : null;
            // Stops at the shorter of the two lengths: missing trailing arguments are not checked,
            // and arguments past the third are ignored.
            for (int i = 0; i < NAME_ELEMENTS.length && i < args.length; i++) {
                // Without a readable file, any non-null name counts as a needed change. If all the
                // names are null, the result is FALSE even when the file is missing.
                if (args[i] != null && (root == null
                        || !args[i].toString().equals(FullAgentRegistrationInfoResolver.elementText(root, NAME_ELEMENTS[i])))) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        } catch (Exception e) {
            logger.warn("Cannot read controller config file " + controllerConfigFile, e);
            // A file that cannot be parsed is reported as needing changes rather than failing the
            // call.
            return Boolean.TRUE;
        }
    }

    private Boolean makeConfigFileChanges(Object[] args) {
        File file = new File(controllerConfigFile);
        try {
            Document doc;
            if (file.isFile()) {
                doc = FullAgentRegistrationInfoResolver.parse(file);
            } else {
                // With no file yet, a new document with an empty controller-info root is built,
                // and each non-null name is added under it.
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                doc.appendChild(doc.createElement("controller-info"));
            }
            Element root = doc.getDocumentElement();
            for (int i = 0; i < NAME_ELEMENTS.length && i < args.length; i++) {
                if (args[i] != null) {
                    NodeList nodes = root.getElementsByTagName(NAME_ELEMENTS[i]);
                    // getElementsByTagName searches all descendants of the root, and only the
                    // first match is updated. If there is no match, a new element is appended as
                    // the last child of the root.
                    Element element = nodes.getLength() > 0 ? (Element) nodes.item(0)
                            : (Element) root.appendChild(doc.createElement(NAME_ELEMENTS[i]));
                    element.setTextContent(args[i].toString());
                }
            }
            // Overwrites the file in place with the default transformer. Parsing it again later
            // gives the same names, though comments and formatting in the old file may not be kept
            // as they were.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
            logger.info("Wrote application, tier and node names into " + controllerConfigFile);
            return Boolean.TRUE;
        } catch (Exception e) {
            logger.error("Cannot write controller config file " + controllerConfigFile, e);
            // A write failure is logged and reported as FALSE, not thrown.
            return Boolean.FALSE;
        }
    }

    @Override
    public boolean supportsBootstrapClassPath() {
        return false;
    }

    @Override
    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions() {
        return Collections.emptyList();
    }

    @Override
    public boolean supportsDottedJavaAgentVersion() {
        return true;
    }
}
