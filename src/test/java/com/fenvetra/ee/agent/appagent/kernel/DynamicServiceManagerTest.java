/*
 * Compiles a small service class at run time, jars it and copies it into three folders under
 * external-services. It then builds DynamicServiceManager through ServiceComponent, with proxy
 * stubs for the install and config managers. Each manager.run() is one polling pass driven by
 * hand; the service appends "<id>:<call>" to EVENTS, and the assertions index that list by
 * position, so the steps must stay in this order. The passes cover start, reconfiguring on a newer
 * properties file, a command file, JMX activation, a data-pipeline-gated service and stopping when
 * a folder disappears.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.java9.Java9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.management.*;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DynamicServiceManagerTest {

    /** The service in the jar writes "<id>:<call>" here (this class is reached through the parent loader). */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Source of the test service; the id it logs comes from the "id" key of its
     * service.properties.
     */
    private static final String SERVICE = "package svc;\n"
            + "import com.fenvetra.ee.agent.appagent.kernel.spi.*;\n"
            + "public class Echo implements IDynamicService {\n"
            + "  private String id;\n"
            + "  private void log(String e) { com.fenvetra.ee.agent.appagent.kernel.DynamicServiceManagerTest.EVENTS.add(id + \":\" + e); }\n"
            + "  public String getName() { return \"echo\"; }\n"
            + "  public void setServiceContext(IServiceContext c) {}\n"
            + "  public void configure(com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig c) { id = c.getConfigProperties().get(\"id\"); log(\"configure\"); }\n"
            + "  public void setDynamicServiceManager(IDynamicServiceManager m) {}\n"
            + "  public void start() { log(\"start\"); }\n"
            + "  public void stop() { log(\"stop\"); }\n"
            + "  public void hotDisable() { log(\"hotDisable\"); }\n"
            + "  public void hotEnable() { log(\"hotEnable\"); }\n}\n";

    @TempDir
    Path dir;

    @Test
    void pollsStartsReconfiguresRunsCommandsAndStops() throws Exception {
        Path services = Files.createDirectories(dir.resolve("external-services"));
        byte[] jar = serviceJar();
        // "bad" gets the jar but no service.properties, and nothing from it appears in EVENTS.
        for (String name : new String[] {"hello", "datapipeline", "bad"}) {
            Files.write(Files.createDirectories(services.resolve(name)).resolve("echo.jar"), jar);
        }
        writeProperties(services.resolve("hello"), "hello-1");
        writeProperties(services.resolve("datapipeline"), "dp");

        AtomicBoolean pipeline = new AtomicBoolean();
        // getInstallDir gives the temp folder and isNodeNameSet gives false; isDataPipelineEnabled
        // follows the pipeline flag.
        IAgentInstallManager install = stub(IAgentInstallManager.class, Map.of(
                "getInstallDir", dir.toString(), "isNodeNameSet", false), pipeline);
        AgentProperties.getInstance().setInstallManager(install);
        ServiceComponent injector = new ServiceComponent();
        injector.bind(IAgentInstallManager.class, install);
        injector.bind(IConfigManager.class, stub(IConfigManager.class, Map.of(), pipeline));
        injector.bind(IJava9Util.class, new Java9Util());
        // A lambda serves as IAgentSchedulerManager, handing out the global scheduler.
        injector.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        DynamicServiceManager manager = injector.get(DynamicServiceManager.class);
        manager.setServiceContext(new IServiceContext() { });
        manager.configure(new ServiceConfig(null, new HashMap<>()));
        manager.start();
        Thread.sleep(20);

        // In the first pass only hello starts; datapipeline waits for the pipeline flag.
        manager.run();
        assertEquals(List.of("hello-1:configure", "hello-1:start"), EVENTS);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName on = new ObjectName("AppDynamics:type=DynamicServiceManager");
        // The registered names, read through the platform MBean server.
        assertEquals("hello", server.getAttribute(on, "RegisteredDynamicServices"));

        // This file is stamped 5 s ahead, so the next pass sees it as newer and only reconfigures:
        // one configure event, at index 2.
        writeProperties(services.resolve("hello"), "hello-2");
        manager.run();
        assertEquals("hello-2:configure", EVENTS.get(2));

        String cmd = "AppDynamics:type=DynamicServiceManager ";
        // Each line is an MBean name, an operation and an optional argument; the blank line gives
        // no result.
        Files.write(services.resolve("serviceCommands.txt"), List.of(cmd + "deactivateService hello",
                cmd + "getRegisteredDynamicServices", "", cmd + "noSuchOperation x"));
        manager.run();
        File results = services.resolve("serviceCommandsResults.txt").toFile();
        List<String> lines = Files.readAllLines(results.toPath());
        assertEquals(3, lines.size());
        // Deactivation succeeds, the query shows "-> hello", and the unknown operation fails.
        assertTrue(lines.get(0).startsWith("OK ") && lines.get(1).endsWith("-> hello") && lines.get(2).startsWith("FAILED "), lines.toString());
        assertTrue(results.delete());
        manager.run();
        // The command file was consumed, so a second pass writes no results.
        assertFalse(results.exists(), "a command file runs once");
        server.invoke(on, "activateService", new Object[] {"hello"}, new String[] {String.class.getName()});
        // Deactivation gave hotDisable and JMX activation gave hotEnable, at indexes 3 and 4.
        assertEquals(List.of("hello-2:hotDisable", "hello-2:hotEnable"), EVENTS.subList(3, 5));

        // Turning the pipeline on starts datapipeline; turning it off on the next pass stops it.
        pipeline.set(true);
        manager.run();
        pipeline.set(false);
        manager.run();
        assertEquals(List.of("dp:configure", "dp:start", "dp:stop"), EVENTS.subList(5, 8));

        // No implementation class, and a stamp 10 s ahead so it is newer than hello-2's 5 s;
        // loading must fail without throwing.
        Path broken = Files.writeString(services.resolve("hello/service.properties"), "id=no-class\n");
        Files.setLastModifiedTime(broken, FileTime.fromMillis(System.currentTimeMillis() + 10000));
        assertDoesNotThrow(() -> manager.processDynamicServiceDirectory(services.resolve("hello").toFile()));
        // Reverse order deletes files before their folders, so each folder is empty when it is
        // removed.
        Files.walk(services.resolve("hello")).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        manager.run();
        // The vanished folder stops hello-2, at index 8.
        assertEquals("hello-2:stop", EVENTS.get(8));
        assertEquals(9, EVENTS.size(), "bad starts nothing");
        // Frees the MBean name so another registration in this JVM can use it.
        manager.deregisterMBean(on);
    }

    private static void writeProperties(Path serviceDir, String id) throws Exception {
        Path file = serviceDir.resolve("service.properties");
        Files.writeString(file, "service-implementation-class=svc.Echo\nid=" + id + "\n");
        // hello-2 is stamped 5 s ahead so its time differs from hello-1's even with coarse file
        // timestamps.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + ("hello-2".equals(id) ? 5000 : 0)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers, AtomicBoolean pipeline) {
        // Methods not in answers return null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getName().equals("isDataPipelineEnabled") ? pipeline.get() : answers.get(m.getName()));
    }

    /** Compiles svc.Echo against the test class path and writes it into a jar. */
    private byte[] serviceJar() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/svc")).resolve("Echo.java");
        Files.writeString(src, SERVICE);
        Path out = Files.createDirectories(dir.resolve("classes"));
        // The agent's kernel classes and this test's classes, so Echo compiles against
        // IDynamicService and EVENTS.
        String cp = location(IDynamicService.class) + File.pathSeparator + location(getClass());
        // Null streams mean the system ones; 0 is success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", out.toString(), src.toString()));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            // Stored under its package path so a class loader on the jar finds svc.Echo.
            jar.putNextEntry(new ZipEntry("svc/Echo.class"));
            jar.write(Files.readAllBytes(out.resolve("svc/Echo.class")));
        }
        return bytes.toByteArray();
    }

    private static String location(Class<?> c) throws Exception {
        return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
