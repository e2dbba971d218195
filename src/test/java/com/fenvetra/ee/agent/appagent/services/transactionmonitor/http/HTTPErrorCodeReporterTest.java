/*
 * Checks how the http-error-codes node properties decide which statuses count as transaction
 * errors and which statuses have their request URLs counted. start writes a properties file and
 * builds the object graph around it, with a channel that keeps only /transactions bodies. request
 * plays one servlet request: it starts a transaction, sets the request URI, reports and closes
 * each status, ends the transaction and returns its report. urls reads the reporter's per-URL
 * counts for one code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.PropertiesFileConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTTPErrorCodeReporterTest {

    @TempDir
    Path dir;
    /**
     * Holds only bodies posted to /transactions; posts to other paths are accepted but dropped.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private TransactionMonitor monitor;
    private HTTPErrorCodeReporter reporter;

    /** The object graph as the agent builds it, with the given node properties. */
    private void start(String nodeProperties) throws Exception {
        Files.writeString(dir.resolve("agent.properties"), nodeProperties);
        ServiceComponent injector = new ServiceComponent();
        // bind returns the instance it binds, so the scheduler can be handed straight to the
        // config manager.
        IAgentSchedulerManager scheduler = injector.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        injector.bind(IConfigManager.class, new PropertiesFileConfigManager(dir.resolve("agent.properties").toFile(),
                scheduler.getAgentGlobalScheduler()));
        injector.bind(IConfigurationChannel.class, new IConfigurationChannel() {
            public boolean isControllerCommunicationActive() {
                return true;
            }

            public boolean post(String path, String body) {
                // The short circuit returns true for any other path without queueing, and queues
                // only transaction reports.
                return !path.equals("/transactions") || reports.add(body);
            }
        });
        reporter = injector.bind(HTTPErrorCodeReporter.class, HTTPErrorCodeReporter_Factory.create(() -> injector.get(ErrorMonitor.class),
                () -> injector.get(TransactionMonitoringService.class), () -> injector.get(IConfigurationChannel.class)).get());
        // Links the error monitor to the same reporter instance the tests query through urls.
        injector.get(ErrorMonitor.class).setReporter(reporter);
        monitor = injector.get(TransactionMonitor.class);
    }

    /** One request as the servlet entry serves it; returns its transaction report. */
    private String request(String uri, int... statuses) throws Exception {
        ICurrentTransactionContext txn = monitor.startTransaction(uri, null);
        // The URI is set before the statuses are reported and reset to null after, so the next
        // request does not pick up this one's URI.
        HTTPInfo.setRequestURI(uri);
        for (int status : statuses) {
            try {
                // Each reported status has its error report closed in finally, even if reporting
                // throws.
                reporter.reportHTTPErrorCode(status, null, (logger, response) -> null);
            } finally {
                reporter.closeErrorReport();
            }
        }
        HTTPInfo.setRequestURI(null);
        monitor.endTransaction(txn, null);
        return reports.poll(5, TimeUnit.SECONDS);
    }

    private Map<String, Integer> urls(int code) {
        Map<String, Integer> counts = new TreeMap<>();
        // Looks the entry up with a key built from the code alone. Its value maps each URL to a
        // counter, and a missing entry gives an empty result.
        HttpErrorCodeKey key = reporter.getAllErrorURLs().get(new HttpErrorCodeKey(code));
        if (key != null) {
            key.getValue().forEach((url, count) -> counts.put(url, count.get()));
        }
        return counts;
    }

    @Test
    void firstErrorCodeOfTransactionIsReportedAndUrlsCountedUpToTheLimit() throws Exception {
        // Codes 500-599 capture URLs, with at most 2 URLs per code, and only 500 through 503 count
        // as errors.
        start("http-error-codes=500-599:capture-url\nmax-urls-per-error-code=2\nhttp-error-min-code=500\nhttp-error-max-code=503\n");
        String report = request("/fail/a", 500, 503);
        assertTrue(report.contains("\"error\":\"HTTP Error 500\"") && report.contains("\"userExperience\":\"ERROR\""), report);
        // The later 503 in the same request is left out of the report, so only the first error
        // code of a transaction is reported.
        assertFalse(report.contains("503"), report);
        // 504 lies above the maximum, 404 below the minimum, and 200 is fine, so none of them is
        // an error.
        for (String ok : new String[]{request("/ok", 200), request("/big", 504), request("/missing", 404)}) {
            assertTrue(ok.contains("\"error\":null") && ok.contains("\"userExperience\":\"NORMAL\""), ok);
        }
        request("/fail/b", 500);
        request("/fail/c", 500);
        request("/fail/a", 500);
        // Traced: /fail/a counts 1, then /fail/b takes the second URL slot. /fail/c exceeds the
        // limit of 2 and goes to "Uncategorized". The second /fail/a raises its own count to 2.
        assertEquals(Map.of("/fail/a", 2, "/fail/b", 1, "Uncategorized", 1), urls(500));
        assertTrue(urls(504).isEmpty() && urls(404).isEmpty() && urls(200).isEmpty());
    }

    @Test
    void firstMatchingConfigWinsDisabledReportsNothingDefaultsOnlyWithoutMatch() throws Exception {
        // Entries are checked in the order given and the first one containing the status wins.
        // That is why 500-599, without URL capture, shadows the later 500:capture-url entry.
        start("http-error-codes=404:disabled,401-403:capture-url,500-599,500:capture-url\n");
        String report = request("/missing", 404);
        // A disabled code is not reported as an error.
        assertTrue(report.contains("\"error\":null"), report);
        assertTrue(request("/denied", 403).contains("\"error\":\"HTTP Error 403\""));
        assertTrue(request("/fail", 500).contains("\"error\":\"HTTP Error 500\""));
        // 405 matches no entry, so the defaults apply: it is an error, and its URL is captured, as
        // the last assert shows.
        assertTrue(request("/method", 405).contains("\"error\":\"HTTP Error 405\""));
        assertTrue(urls(404).isEmpty(), "disabled: no default applied");
        assertEquals(Map.of("/denied", 1), urls(403));
        assertTrue(urls(500).isEmpty(), "500-599 without URL capture matched first");
        assertEquals(Map.of("/method", 1), urls(405), "default code, with URL capture");
    }
}
