/*
 * Builds the agent's object graph with a map-backed config and a channel that drops every post. It
 * then installs an instrumentation engine holding only the EUM and servlet rules and checks what
 * ends up in JSP output. Text is written through Jasper's JspWriterImpl inside a transaction, and
 * a real embedded Tomcat also serves a JSP file. Changing the enable property at the end checks
 * that injection stops.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.runtime.JspWriterImpl;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.servlet.ServletResponse;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EUMInjectionTest {

    /**
     * The config stub looks keys up here on every call, so the change to eum-enabled at the end of
     * the test takes effect without rebuilding anything.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<>(Map.of("eum-enabled", "true"));
    private TransactionMonitor monitor;

    @Test
    void jspPageGetsHeaderAfterHeadAndFooterBeforeBodyEndOncePerRequestWhenEnabled(@TempDir Path docBase) throws Exception {
        ServiceComponent graph = new ServiceComponent();
        graph.bind(IConfigManager.class, new IConfigManager() {
            public String getNodeProperty(String key) {
                return properties.get(key);
            }

            public void registerConfigPropertyChangeListener(Object listener) {
            }

            public void registerConfigPropertyChangeListener(String s, String[] names, IServicePropertyListener l) {
            }
        });
        graph.bind(IConfigurationChannel.class, new IConfigurationChannel() {
            public boolean isControllerCommunicationActive() {
                // Controller communication is reported inactive, and every post is accepted and
                // discarded.
                return false;
            }

            public boolean post(String path, String body) {
                return true;
            }
        });
        graph.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        // The monitor comes from the same graph as the instrumented code, so the test's
        // transactions are the ones that code sees.
        monitor = graph.get(TransactionMonitoringService.class).getTransactionMonitorInstance();
        // The factory's suppliers resolve their dependencies from the graph only when the reporter
        // is built.
        graph.bind(HTTPErrorCodeReporter.class, HTTPErrorCodeReporter_Factory.create(() -> graph.get(ErrorMonitor.class),
                () -> graph.get(TransactionMonitoringService.class), () -> graph.get(IConfigurationChannel.class)).get());
        // the engine with the EUM and servlet rules only (another test's engine may identify JDBC classes)
        TransformationRuleEngine engine = (TransformationRuleEngine) new BCIEngineService(ByteBuddyAgent.install(), graph)
                .getTransformationRuleEngine();
        engine.registerRuleSet(new EUMRules().getRuleSet());
        engine.registerRuleSet(new ServletRules().getRuleSet());
        // The registered rules take effect on install.
        engine.install();

        String page = "<html><head><title>t</title></head><body><p>x</p></body></html>";
        ICurrentTransactionContext ctc = monitor.startTransaction("/page", null);
        // The page is written twice within one transaction. Only the first copy gets the header
        // after <head> and the footer before </body>, so injection happens once per request.
        String html = render(page + page, ctc);
        // The start script and the script loading eum.js come directly after <head>. The footer
        // carries the transaction's name and GUID and comes just before </body>.
        assertEquals("<html><head><script>window.eumPageStart=new Date().getTime();</script><script src=\"/eum/eum.js\">"
                + "</script><title>t</title></head><body><p>x</p><script>window.eumPage={bt:\"/page\",guid:\""
                + ctc.getRequestGUID() + "\"};</script></body></html>" + page, html);

        String noHead = "<html><body><p>x</p></body></html>";
        // A page without a head gets nothing injected, not even the footer.
        assertEquals(noHead, render(noHead, monitor.startTransaction("/nohead", null)));

        // a JSP that the container serves directly is its own BT
        Files.writeString(docBase.resolve("page.jsp"), page);
        // Port 0 lets the operating system pick a free port, which is read back below to build the
        // URL.
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(docBase.toString());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "localhost");
        Context context = tomcat.addContext("", docBase.toString());
        // JasperInitializer sets up JSP support, and the JspServlet mapped to *.jsp compiles and
        // runs page.jsp on request.
        context.addServletContainerInitializer(new JasperInitializer(), null);
        Tomcat.addServlet(context, "jsp", new JspServlet());
        context.addServletMappingDecoded("*.jsp", "jsp");
        tomcat.start();
        try (InputStream in = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/page.jsp").openStream()) {
            String served = new String(in.readAllBytes());
            assertTrue(served.startsWith("<html><head><script>window.eumPageStart="), served);
            // The served page's transaction is named after the JSP path, set by the servlet rules
            // rather than by this test.
            assertTrue(served.contains("<script>window.eumPage={bt:\"/page.jsp\",guid:"), served);
        } finally {
            // Stopped and destroyed in finally so that the server is released even when an assert
            // fails.
            tomcat.stop();
            tomcat.destroy();
        }
        // The config reads the map live, so turning the property off makes the next render come
        // out unchanged.
        properties.put("eum-enabled", "false");
        assertEquals(page, render(page, monitor.startTransaction("/off", null)));
    }

    // Writes the text through a JSP writer in the given request, as a compiled JSP does.
    private String render(String text, ICurrentTransactionContext ctc) throws Exception {
        StringWriter out = new StringWriter();
        // Every method call on this proxy response, getWriter included, returns a PrintWriter over
        // out, so whatever the JSP writer flushes lands in out.
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletResponse.class}, (proxy, method, args) -> new PrintWriter(out));
        // An 8192-character buffer with autoflush; the explicit flush below pushes the buffered
        // text through to out before it is read.
        JspWriterImpl writer = new JspWriterImpl(response, 8192, true);
        writer.write(text);
        writer.flush();
        // Ending the transaction here means that each render call covers exactly one request.
        monitor.endTransaction(ctc, null);
        return out.toString();
    }
}
