/*
 * Exercises the Apache HttpClient 4 exit-call decorator against a real local HttpServer. The first
 * test wires a ServiceComponent with the global scheduler, a temporary properties config and a
 * configuration channel that captures bodies posted to /transactions. It then sends one GET
 * outside any business transaction and one inside /shop, calling onMethodBegin before execute and
 * onMethodEnd after. The server records the correlation header it receives, and the queued report
 * is checked for backend, component ID and scrubbed URL. The second test checks how host, port and
 * the request to decorate come from each argument shape of the client and request-director
 * decorators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.ee.agent.appagent.kernel.PropertiesFileConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.*;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpRequest;
import org.junit.jupiter.api.Test;

class ApacheHttpClient4ExitCallTest {

    /**
     * Passed to every decorator hook as the class name of the intercepted client.
     */
    private static final String CLIENT = "org.apache.http.impl.client.CloseableHttpClient";

    @Test
    void exitCallCorrelatesAndIsReported() throws Exception {
        // reports collects transaction payloads the agent posts, and headers collects one
        // correlation header value per request seen by the server thread; the timed polls below
        // hand both across threads.
        BlockingQueue<String> reports = new LinkedBlockingQueue<>(), headers = new LinkedBlockingQueue<>();
        var injector = new ServiceComponent();
        injector.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        injector.bind(IConfigManager.class, new PropertiesFileConfigManager(File.createTempFile("agent", ".properties"),
                AgentSchedulerManager.getAgentGlobalScheduler()));
        injector.bind(IConfigurationChannel.class, new IConfigurationChannel() {
            public boolean isControllerCommunicationActive() {
                return true;
            }

            public boolean post(String path, String body) {
                // Any other path reports success without being stored, and add on this unbounded
                // queue returns true, so every post succeeds.
                return !path.equals("/transactions") || reports.add(body);
            }
        });
        // The returned service is discarded; the call is made so the injector creates it before
        // the monitor is fetched.
        injector.get(TransactionMonitoringService.class);
        var monitor = injector.get(TransactionMonitor.class);
        // Port 0 lets the OS pick a free port, and backlog 0 asks for the system default.
        var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns an absent header (null) into the text "null", which the no-BT
            // iteration asserts.
            headers.add(String.valueOf(exchange.getRequestHeaders().getFirst("singularityheader")));
            // This response header is what the report later shows as componentID=Downstream.
            exchange.getResponseHeaders().add("appd.tier.component.id", "Downstream");
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        var decorator = new ApacheHTTP4ClientDecorator(new SensitiveDataScrubber());
        // For example host is "localhost:54321", which is expected both as the backend name and as
        // the end of the header's call chain.
        String host = "localhost:" + server.getAddress().getPort(), base = "http://" + host;
        try (var client = HttpClients.createDefault()) {
            for (String bt : new String[]{null, "/shop"}) {
                var ctc = bt == null ? null : monitor.startTransaction(bt, null);
                // The request sits in args so whatever onMethodBegin changes on args[0] is what
                // execute then sends.
                Object[] args = {new HttpGet(base + "/down?password=secret")};
                // The state returned here must be handed back to onMethodEnd for the same call.
                Object state = decorator.onMethodBegin(client, CLIENT, "execute", args, 0);
                try (var response = client.execute((HttpGet) args[0])) {
                    decorator.onMethodEnd(state, client, CLIENT, "execute", args, null, response, 0);
                }
                // Waits up to 5 s for the server handler; a timeout yields null and the assertions
                // below then fail.
                String header = headers.poll(5, TimeUnit.SECONDS);
                if (ctc == null) {
                    assertEquals("null", header); // outside any BT: untouched
                    continue;
                }
                assertDoesNotThrow(() -> decorator.provideAppdynamicsTraceContextProvider(client, CLIENT, "execute", new Object[]{new HttpGet()}, 0));
                // The expected header has the form btname=/shop*guid=<request GUID>*ts=... and
                // ends with "->localhost:<port>".
                assertTrue(header.startsWith("btname=/shop*guid=" + ctc.getRequestGUID() + "*ts=") && header.endsWith("->" + host), header);
                // Ending the transaction is what produces the report polled after the loop.
                monitor.endTransaction(ctc, null);
            }
        }
        server.stop(0);
        // The report must name the backend by host, carry the downstream component ID and zero
        // errors, and show the URL with the password value masked as ****.
        String report = reports.poll(5, TimeUnit.SECONDS);
        assertTrue(report.contains("backend=" + host + ", componentID=Downstream, errors=0]\",\"detail\":\"" + base
                + "/down?password=****\""), report);
    }

    @Test
    void hostAndPortFromEachRequestForm() {
        var client = new ApacheHTTP4ClientDecorator(new SensitiveDataScrubber());
        var director = new ApacheHTTP4RequestDirectorDecorator(new SensitiveDataScrubber());
        var get = new HttpGet("https://shop.example/p");
        var noPort = new HttpHost("api.example", -1, "http");
        var request = new BasicHttpRequest("GET", "http://proxied:81/a/b?x=1");
        // Argument shapes: {request, context} for the URI form and {HttpHost, request, ...} for
        // the target-host form.
        var https = client.getHostAndPortInfo(null, CLIENT, "execute", new Object[]{get, null});
        // An https URL with no port resolves to port 443.
        assertEquals("shop.example:443", HTTPBackendResolver.getInstance().resolveBackend(new HTTPCurrentExitCall(client, https)));
        // The HttpHost wins over proxied:81 in the request line, port -1 with scheme http becomes
        // 80, and the query x=1 is left out of the URL.
        assertEquals("http://api.example:80/a/b", client.getHostAndPortInfo(null, CLIENT, "execute", new Object[]{noPort, request}).getUrl());
        // The request to decorate is the first argument when it is a request, else the second; a
        // lone HttpHost gives null.
        assertSame(get, client.getHttpRequestObjectToDecorate(new Object[]{get, null}));
        assertSame(request, client.getHttpRequestObjectToDecorate(new Object[]{noPort, request, null}));
        assertNull(client.getHttpRequestObjectToDecorate(new Object[]{noPort}));
        // the director: its target, else the default host, else none
        assertEquals("http://api.example:80/a/b", director.getHostAndPortInfo(null, "d", "execute", new Object[]{noPort, request, null}).getUrl());
        // With no target host, the director falls back to the request's http.default-host
        // parameter.
        request.getParams().setParameter("http.default-host", new HttpHost("fallback", 8443, "https"));
        assertEquals("https://fallback:8443/a/b", director.getHostAndPortInfo(null, "d", "execute", new Object[]{null, request, null}).getUrl());
        var unknown = director.getHostAndPortInfo(null, "d", "execute", new Object[]{null, new BasicHttpRequest("GET", "/x"), null});
        // A relative URI with no target or default host gives no backend; the URL is the failure
        // message.
        assertNull(HTTPBackendResolver.getInstance().resolveBackend(new HTTPCurrentExitCall(director, unknown)), unknown.getUrl());
    }
}
