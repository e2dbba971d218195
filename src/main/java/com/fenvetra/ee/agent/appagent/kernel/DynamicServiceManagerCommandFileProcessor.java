/*
 * Runs a text file of MBean commands against the platform MBean server and writes one OK or FAILED
 * line per command into a results file. For each command, an operation with the given name and
 * argument count is looked up first. If none exists, getX with no argument reads attribute X and
 * setX with one argument writes it. Arguments are converted to int, long or boolean where the
 * operation's signature asks for them.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.inject.Inject;
import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Runs each line "<object name> <operation> [argument ...]" of a command file on an MBean; getX/setX reach attribute X.
 */
public class DynamicServiceManagerCommandFileProcessor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(DynamicServiceManagerCommandFileProcessor.class.getName());

    private final DynamicServiceMBeanManager mbeanManager;

    @Inject
    public DynamicServiceManagerCommandFileProcessor(DynamicServiceMBeanManager mbeanManager) {
        this.mbeanManager = mbeanManager;
    }

    // The counts of commands that succeeded and failed.
    public int[] processCommands(File commandsFile, File resultsFile) throws IOException {
        int succeeded = 0;
        int failed = 0;
        // The results file is created or truncated first, so results from an earlier run are
        // replaced.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(resultsFile.toPath(), StandardCharsets.UTF_8))) {
            for (String line : Files.readAllLines(commandsFile.toPath(), StandardCharsets.UTF_8)) {
                String command = line.trim();
                // Blank lines and lines starting with # are skipped and not counted as either
                // succeeded or failed.
                if (command.isEmpty() || command.startsWith("#")) {
                    continue;
                }
                try {
                    // Words are split on whitespace, so neither the object name nor an argument
                    // can contain spaces. A null result is written as "null".
                    out.println("OK " + command + " -> " + execute(command.split("\\s+")));
                    succeeded++;
                } catch (Exception e) {
                    out.println("FAILED " + command + " -> " + e);
                    failed++;
                }
            }
        }
        logger.info("Processed " + commandsFile + ": " + succeeded + " succeeded, " + failed + " failed, results in " + resultsFile);
        return new int[] {succeeded, failed};
    }

    private Object execute(String[] words) throws Exception {
        if (words.length < 2) {
            throw new IllegalArgumentException("expected <object name> <operation> [argument ...]");
        }
        MBeanServer server = mbeanManager.getMBeanServer();
        ObjectName on = new ObjectName(words[0]);
        String name = words[1];
        String[] args = Arrays.copyOfRange(words, 2, words.length);
        // The first operation with a matching name and argument count wins, so among overloads
        // with the same count, the first one listed is used.
        for (MBeanOperationInfo operation : server.getMBeanInfo(on).getOperations()) {
            if (operation.getName().equals(name) && operation.getSignature().length == args.length) {
                String[] signature = new String[args.length];
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    signature[i] = operation.getSignature()[i].getType();
                    values[i] = convert(args[i], signature[i]);
                }
                return server.invoke(on, name, values, signature);
            }
        }
        // Example: "d:type=S getLevel" with no operation of that name reads attribute Level.
        // "d:type=S setLevel 3" sets Level to the String "3", because the attribute path does not
        // convert arguments.
        if (name.length() > 3 && name.startsWith("get") && args.length == 0) {
            return server.getAttribute(on, name.substring(3));
        }
        if (name.length() > 3 && name.startsWith("set") && args.length == 1) {
            server.setAttribute(on, new Attribute(name.substring(3), args[0]));
            return null;
        }
        throw new NoSuchMethodException(on + " has no operation " + name + " with " + args.length + " argument(s)");
    }

    private static Object convert(String value, String type) {
        switch (type) {
            // A value that does not parse throws NumberFormatException, which marks the command as
            // FAILED.
            case "int": case "java.lang.Integer": return Integer.valueOf(value);
            case "long": case "java.lang.Long": return Long.valueOf(value);
            // Boolean.valueOf gives true only for "true", ignoring case; any other text becomes
            // false.
            case "boolean": case "java.lang.Boolean": return Boolean.valueOf(value);
            default: return value;
        }
    }
}
