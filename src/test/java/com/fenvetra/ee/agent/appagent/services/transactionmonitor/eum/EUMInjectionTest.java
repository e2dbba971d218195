package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.apache.jasper.runtime.JspWriterImpl;
import org.junit.jupiter.api.Test;

import javax.servlet.ServletResponse;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EUMInjectionTest {

    private final Map<String, String> properties = new ConcurrentHashMap<>(Map.of("eum-enabled", "true"));
    private TransactionMonitor monitor;

    @Test
    void jspPageGetsHeaderAfterHeadAndFooterBeforeBodyEndOncePerRequestWhenEnabled() throws Exception {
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
                return false;
            }

            public boolean post(String path, String body) {
                return true;
            }
        });
        graph.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        monitor = graph.get(TransactionMonitoringService.class).getTransactionMonitorInstance();
        // the engine with the EUM rules only (another test's engine may identify JDBC classes)
        TransformationRuleEngine engine = (TransformationRuleEngine) new BCIEngineService(ByteBuddyAgent.install(), graph)
                .geTransformationRuleEngine();
        engine.registerRuleSet(new EUMRules().getRuleSet());
        engine.install();

        String page = "<html><head><title>t</title></head><body><p>x</p></body></html>";
        ICurrentTransactionContext ctc = monitor.startTransaction("/page", null);
        String html = render(page + page, ctc);
        assertEquals("<html><head><script>window.eumPageStart=new Date().getTime();</script><script src=\"/eum/eum.js\">"
                + "</script><title>t</title></head><body><p>x</p><script>window.eumPage={bt:\"/page\",guid:\""
                + ctc.getRequestGUID() + "\"};</script></body></html>" + page, html);

        String noHead = "<html><body><p>x</p></body></html>";
        assertEquals(noHead, render(noHead, monitor.startTransaction("/nohead", null)));
        properties.put("eum-enabled", "false");
        assertEquals(page, render(page, monitor.startTransaction("/off", null)));
    }

    // Writes the text through a JSP writer in the given request, as a compiled JSP does.
    private String render(String text, ICurrentTransactionContext ctc) throws Exception {
        StringWriter out = new StringWriter();
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletResponse.class}, (proxy, method, args) -> new PrintWriter(out));
        JspWriterImpl writer = new JspWriterImpl(response, 8192, true);
        writer.write(text);
        writer.flush();
        monitor.endTransaction(ctc, null);
        return out.toString();
    }
}
