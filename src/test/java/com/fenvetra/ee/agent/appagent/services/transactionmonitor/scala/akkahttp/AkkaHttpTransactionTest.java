/*
 * Tests the Akka HTTP interceptors that start a business transaction at the route handler, carry
 * it to a callback run on another thread and complete it there, and that continue an upstream BT
 * from a correlation header. The constructor wires the injector with the global scheduler, a
 * temporary properties config and a channel that queues bodies posted to /transactions; under
 * JUnit's default lifecycle each test gets a fresh injector and queue. The interceptors are called
 * directly through onMethodBegin and onMethodEnd with the class and method names the instrumented
 * code would report, each begin's return value going to its matching end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import static org.junit.jupiter.api.Assertions.*;

import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.headers.RawHeader;
import com.fenvetra.ee.agent.appagent.kernel.PropertiesFileConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.io.File;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;

class AkkaHttpTransactionTest {

    /**
     * Class names handed to the interceptors, naming the route handler and the callback runnable.
     */
    private static final String HANDLER = "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1";
    private static final String CALLBACK = "scala.concurrent.impl.CallbackRunnable";

    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final ServiceComponent injector = new ServiceComponent();

    AkkaHttpTransactionTest() throws Exception {
        injector.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        injector.bind(IConfigManager.class, new PropertiesFileConfigManager(File.createTempFile("agent", ".properties"),
                AgentSchedulerManager.getAgentGlobalScheduler()));
        injector.bind(IConfigurationChannel.class, new IConfigurationChannel() {
            public boolean isControllerCommunicationActive() {
                return true;
            }

            public boolean post(String path, String body) {
                return !path.equals("/transactions") || reports.add(body);
            }
        });
        // Called only so the injector creates the monitoring service before the interceptors are
        // fetched.
        injector.get(TransactionMonitoringService.class);
    }

    // The entry starts the BT, the stash carries it to a callback run on another thread, where the completion completes it.
    @Test
    void requestFollowedAcrossCallbackThreadAndCompleted() throws Exception {
        var entry = injector.get(AkkaHttpEntryStartInterceptor.class);
        var stash = injector.get(AkkaHttpStashInterceptor.class);
        var retriever = injector.get(AkkaHttpRequestRetrieverInterceptor.class);
        var completion = injector.get(AkkaHttpSingleNodeCompletionInterceptor.class);
        Object[] request = {HttpRequest.create("/akka/async")};
        // The empty callback matters only by identity, which links the stash to the later
        // retrieval.
        Runnable callback = () -> { };
        Object state = entry.onMethodBegin(null, HANDLER, "apply", request, 0);
        // The stash runs on the callback's constructor while the BT is current, so it must sit
        // between entry begin and entry end.
        stash.onMethodBegin(callback, CALLBACK, "<init>", new Object[0], 0);
        entry.onMethodEnd(state, null, HANDLER, "apply", request, null, null, 0);
        // Entry end alone must not finish the BT: no report may arrive within 200 ms.
        assertNull(reports.poll(200, TimeUnit.MILLISECONDS), "still waiting for its callback");

        // The thread name is what the report's thread field is checked against.
        ExecutorService otherThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "callback-thread"));
        otherThread.submit(() -> {
            Object run = retriever.onMethodBegin(callback, CALLBACK, "run", new Object[0], 0);
            // Completion runs on a RouteResult$Complete constructor inside the retriever's begin
            // and end, as nested calls on the callback thread.
            Object done = completion.onMethodBegin(new Object(), "akka.http.scaladsl.server.RouteResult$Complete", "<init>", new Object[1], 0);
            completion.onMethodEnd(done, null, null, null, null, null, null, 0);
            retriever.onMethodEnd(run, callback, CALLBACK, "run", new Object[0], null, null, 0);
        }).get();
        otherThread.shutdown();
        String report = reports.poll(5, TimeUnit.SECONDS);
        // A negative responseTimeMs would show as "responseTimeMs":-, so its absence means the
        // time was recorded.
        assertTrue(report.startsWith("{\"bt\":\"/akka/async\"") && !report.contains("\"responseTimeMs\":-"), report);
        // Counting pieces minus one gives the occurrences: two "guid" keys split the report into
        // three pieces.
        assertEquals(2, report.split("\"guid\"").length - 1, report);
        assertTrue(report.contains("\"thread\":\"callback-thread\""), report);
    }

    @Test
    void correlationHeaderContinuesItsBtAndMalformedOneStartsAFreshBt() {
        var entry = injector.get(AkkaHttpEntryStartInterceptor.class);
        var monitor = injector.get(TransactionMonitor.class);
        // The first header has btname, guid, ts and callchain fields joined by *; the second has
        // none of them.
        for (String header : new String[]{"btname=/upstream*guid=caller-guid*ts=1*callchain=A->B", "not-a-header"}) {
            Object[] request = {HttpRequest.create("/akka/hello").addHeader(RawHeader.create("singularityheader", header))};
            Object state = entry.onMethodBegin(null, HANDLER, "apply", request, 0);
            var ctc = monitor.getCurrentTransaction();
            boolean correlated = header.startsWith("btname");
            assertEquals(correlated ? "/upstream" : "/akka/hello", ctc.getBusinessTransaction().getName());
            // A continued BT takes the caller's GUID; a fresh one does not.
            assertEquals(correlated, ctc.getRequestGUID().equals("caller-guid"));
            entry.onMethodEnd(state, null, HANDLER, "apply", request, null, null, 0);
            // Entry end clears the current transaction in both cases.
            assertNull(monitor.getCurrentTransaction());
        }
    }
}
