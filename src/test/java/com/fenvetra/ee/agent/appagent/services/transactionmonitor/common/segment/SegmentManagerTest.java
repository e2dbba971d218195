/*
 * Drives the transaction monitor and segment manager with a channel that queues every post, so the
 * tests can wait for transaction reports. Transactions are started, async tasks are checked in
 * against the origin's info, then checked out or cancelled, and everything is ended. A report is
 * expected only when the origin and all of its pending tasks are done. Other tests cover refused
 * check-ins and the timeout monitor's abort of a stalled transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SegmentManagerTest {

    /**
     * Each post becomes one "path body" string. Reports can arrive from another thread, so the
     * tests poll with a timeout instead of reading at once.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private final IConfigurationChannel channel = new IConfigurationChannel() {
        public boolean isControllerCommunicationActive() {
            return true;
        }

        // Adding to an unbounded queue returns true, so every post reports success.
        public boolean post(String path, String body) {
            return posts.add(path + " " + body);
        }
    };
    private final IConfigManager config = new IConfigManager() {
        public String getNodeProperty(String key) {
            // Every node property lookup returns null.
            return null;
        }

        public void registerConfigPropertyChangeListener(Object listener) {
        }

        public void registerConfigPropertyChangeListener(String service, String[] names, IServicePropertyListener l) {
        }
    };
    /**
     * The method reference implements the scheduler interface by handing out the agent's global
     * scheduler.
     */
    private final IAgentSchedulerManager scheduler = AgentSchedulerManager::getAgentGlobalScheduler;
    /**
     * The segment manager, its reporter and the monitor share the same channel, scheduler and
     * config, so every report lands in posts.
     */
    private final SegmentManager segments = new SegmentManager(new AsyncInstrumentationStrategy(), scheduler,
            new InterceptorHealthMediator(), new ServerTransactionReporter(channel, scheduler, config), config);
    private final TransactionMonitor monitor = new TransactionMonitor(segments,
            new SnapshotPolicyHandler(new TransactionSnapshotService(channel, scheduler)), config);

    private String nextReport() throws InterruptedException {
        // Waits up to 5 seconds and returns null on timeout, which makes the following asserts
        // fail on the missing report.
        return posts.poll(5, TimeUnit.SECONDS);
    }

    private void assertNoReport() throws InterruptedException {
        // Nothing arriving within 200 ms is taken to mean that no further report was posted.
        assertNull(posts.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void synchronousRequestIsOneReportedTransactionAlsoWhenItThrows() throws Exception {
        // The second argument is an incoming correlation header with fields separated by '*'. Its
        // btname "/shop" replaces the URI as the transaction name, and its guid and callchain show
        // up in the report.
        ICurrentTransactionContext ctc = monitor.startTransaction("/hello", "btname=/shop*guid=g-1*ts=1000*callchain=A->B");
        assertSame(ctc, monitor.getCurrentTransaction());
        // Ending the transaction clears the current transaction for this thread.
        monitor.endTransaction(ctc, null);
        assertNull(monitor.getCurrentTransaction());
        String report = nextReport();
        assertTrue(report.startsWith("/transactions {\"bt\":\"/shop\""), report);
        assertTrue(report.contains("\"latencyMs\":") && report.contains("\"responseTimeMs\":"), report);
        assertTrue(report.contains("\"callerChain\":[\"A->B\"]") && report.contains("\"guid\":\"g-1\""), report);
        assertTrue(report.contains("\"aborted\":false") && report.contains("\"userExperience\":\"NORMAL\""), report);

        // Without a correlation header, the URI is used as the transaction name.
        ctc = monitor.startTransaction("/fail", null);
        // The exception passed to end appears in the report text and turns the user experience to
        // ERROR.
        monitor.endTransaction(ctc, new IllegalStateException("boom"));
        report = nextReport();
        assertTrue(report.contains("\"bt\":\"/fail\"") && report.contains("java.lang.IllegalStateException: boom"), report);
        assertTrue(report.contains("\"userExperience\":\"ERROR\""), report);
        // Each transaction produced exactly one report.
        assertNoReport();
    }

    @Test
    void checkInIsRefusedForAnAbortedOrOverLimitTransaction() throws Exception {
        LocalSegmentContext lsc = (LocalSegmentContext) monitor.startTransaction("/a", null);
        Object task = new Object();
        // A check-in is accepted while the transaction is live.
        assertTrue(segments.checkInFutureTask(task, lsc.createOriginInfo(1, null)));
        lsc.txn().abort("test");
        // After the abort, new check-ins are refused, and the task that was checked in earlier no
        // longer checks out.
        assertFalse(segments.checkInFutureTask(new Object(), lsc.createOriginInfo(1, null)));
        assertNull(segments.checkOutFutureTask(task));
        monitor.endTransaction(lsc, null);
        // The aborted transaction is still reported, flagged as aborted.
        assertTrue(nextReport().contains("\"aborted\":true"));

        // With a limit of 1, even the first check-in of the next transaction is refused.
        monitor.setMaxInProcessCorrelation(1);
        lsc = (LocalSegmentContext) monitor.startTransaction("/b", null);
        assertFalse(segments.checkInFutureTask(new Object(), lsc.createOriginInfo(1, null)));
        monitor.endTransaction(lsc, null);
        // A refused check-in does not stop the transaction from being reported when it ends.
        assertTrue(nextReport().contains("\"bt\":\"/b\""));
    }

    @Test
    void transactionIsReportedOnceWhenItsLastPendingTaskEnds() throws Exception {
        LocalSegmentContext origin = (LocalSegmentContext) monitor.startTransaction("/async", null);
        Object first = new Object();
        Object second = new Object();
        // The correlation info given at check-in comes back with the checked-out task below.
        assertTrue(segments.checkInFutureTask(first, origin.createOriginInfo(1, "request")));
        assertTrue(segments.checkInFutureTask(second, origin.createOriginInfo(1, null)));
        // The origin ends while two tasks are still pending, so no report is posted yet.
        monitor.endTransaction(origin, null);
        assertNoReport();

        SegmentOriginInfo task = segments.checkOutFutureTask(first);
        assertEquals("request", task.getCorrelationInfo());
        // Continuing and ending the first task leaves one task pending, so there is still no
        // report.
        monitor.endTransaction(monitor.continueTransaction(task), null);
        assertNoReport();

        // Cancelling the last pending task completes the transaction. Its single report holds two
        // "thread" entries, one for the origin and one for the continued task; the cancelled task
        // adds none.
        segments.cancelFutureTask(second);
        String report = nextReport();
        assertEquals(2, report.split("\"thread\"").length - 1, report);
        assertNoReport();
    }

    @Test
    void timeoutMonitorAbortsAStalledTransaction() throws Exception {
        // The minimum is set to 0 before the one-second threshold, and the sleep of 1100 ms then
        // passes that threshold.
        segments.setNewMinStallThreshold(0);
        monitor.setStallThresholdSeconds(1);
        LocalSegmentContext lsc = (LocalSegmentContext) monitor.startTransaction("/slow", null);
        Thread.sleep(1100);
        // The monitor task is run directly on the test thread instead of waiting for the scheduler
        // to run it.
        segments.createTimeoutMonitor().run();
        assertTrue(lsc.txn().isAborted());
        // Ending the aborted transaction still posts a report, marked as stalled with a
        // no-response message.
        monitor.endTransaction(lsc, null);
        String report = nextReport();
        assertTrue(report.contains("\"aborted\":true") && report.contains("\"stalled\":true"), report);
        assertTrue(report.contains("no response after"), report);
    }
}
