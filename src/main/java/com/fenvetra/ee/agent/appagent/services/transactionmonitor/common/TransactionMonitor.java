/*
 * Starts, continues and ends transactions per thread. startTransaction parses an incoming
 * correlation header, looks up or registers the business transaction by name, gets a context from
 * the SegmentManager and stores it in the thread's BTContext. continueTransaction resumes a
 * handed-off task as a segment, and endTransaction reports any exception, ends the segment and
 * clears the thread's slot. Business transactions are cached by name up to a cap; past it, new
 * names fold into one overflow BT. The @NodeProperty setters adjust error handling, the slow
 * thresholds and the stall monitor, which compareWithThresholds uses to classify elapsed times.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Each thread's BT context and transaction, the BTs by name, and the monitoring settings.
 */
@Singleton
public class TransactionMonitor implements ITransactionMonitor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(TransactionMonitor.class.getName());

    public static final String CORRELATION_HEADER = "singularityheader";
    // Correlation header keys (key=value joined by '*'); the call chain is "from->to" links joined by ','.
    public static final String HEADER_BT_NAME = "btname";
    public static final String HEADER_GUID = "guid";
    public static final String HEADER_BEGIN_TIMESTAMP = "ts";
    public static final String HEADER_CALL_CHAIN = "callchain";
    /**
     * Cap on distinct BT names; it is checked against the map's current size before each new name
     * is registered.
     */
    static final int MAX_BUSINESS_TRANSACTIONS = 200;
    /**
     * Name of the BT that every name arriving after the cap is folded into.
     */
    static final String OVERFLOW_BT_NAME = "All Other Traffic";

    /**
     * Per-thread state: the transaction running on the thread, an HTTP-error flag, and the
     * end-user data context built on demand. Each thread gets its own instance through btContexts,
     * so these fields are not shared between threads.
     */
    private static final class BTContext implements IBTContext {
        private ICurrentTransactionContext currentTransaction;
        private boolean inHttpErrorContext;
        private EndUserDataContext eumContext;

        public ICurrentTransactionContext getCurrentTransaction() {
            return currentTransaction;
        }

        public boolean isInHttpErrorContext() {
            return inHttpErrorContext;
        }

        public void setInHttpErrorContext(boolean inHttpErrorContext) {
            this.inHttpErrorContext = inHttpErrorContext;
        }
    }

    /**
     * Wraps an exception so endTransaction can hand it to reportError; both error setters ignore
     * their arguments.
     */
    private static final class ExceptionError implements IErrorObject {
        private final Throwable thrown;

        ExceptionError(Throwable thrown) {
            this.thrown = thrown;
        }

        public void setErrorCode(int errorCode) {
        }

        public void setIsTransactionError(boolean isTransactionError) {
        }

        @Override
        public String toString() {
            // thrown is not null here, since endTransaction creates this object only for a
            // non-null exception.
            return thrown.getClass().getName() + ": " + thrown.getMessage();
        }
    }

    private final SegmentManager segmentManager;
    private final SnapshotPolicyHandler snapshotPolicyHandler;
    private final IConfigManager configManager;
    /**
     * withInitial gives each thread a fresh BTContext on its first get, so get never returns null.
     */
    private final ThreadLocal<BTContext> btContexts = ThreadLocal.withInitial(BTContext::new);
    private final Map<String, AgentBusinessTransaction> businessTransactions = new ConcurrentHashMap<>();
    /**
     * Source of BT ids; it is incremented only inside computeIfAbsent when a BT is actually
     * created, so ids start at 1.
     */
    private final AtomicLong lastBtId = new AtomicLong();
    private volatile boolean enableDefaultHTTPErrorCode = true;
    private volatile boolean captureErrorURLs = true;
    private volatile int maxInProcessCorrelation = 100;
    private volatile int slowThresholdMillis = 1000;
    private volatile int verySlowThresholdMillis = 3000;
    /**
     * Null while stall detection is off, that is, when the threshold is 0 or below.
     */
    private volatile StallRequestMonitor stallMonitor;

    @Inject
    public TransactionMonitor(SegmentManager segmentManager, SnapshotPolicyHandler snapshotPolicyHandler,
                              IConfigManager configManager) {
        this.segmentManager = segmentManager;
        this.snapshotPolicyHandler = snapshotPolicyHandler;
        this.configManager = configManager;
        // Registers this object as a config property listener; the @NodeProperty setters below are
        // the properties it exposes.
        configManager.registerConfigPropertyChangeListener(this);
    }

    // An incoming correlation header (or null) names the BT it continues.
    public ICurrentTransactionContext startTransaction(String btName, String correlationHeader) {
        // A null header gives an empty map, so a request without correlation starts a fresh
        // transaction under btName.
        Map<String, String> incoming = parseCorrelationHeader(correlationHeader);
        // A btname in the header overrides the local name, so the request joins the caller's BT.
        // For example, "btname=Cart*guid=g1" gives Cart whatever btName was passed.
        String name = incoming.containsKey(HEADER_BT_NAME) ? incoming.get(HEADER_BT_NAME) : btName;
        ICurrentTransactionContext ctc = segmentManager.createContextForThread(businessTransaction(name), null, this,
                AgentProperties.getInstance());
        // Only a LocalSegmentContext continues from a caller. It receives the caller's guid,
        // timestamp and parsed call chain, and each of these is null when its key was absent from
        // the header.
        if (ctc instanceof LocalSegmentContext && !incoming.isEmpty()) {
            ((LocalSegmentContext) ctc).continueFromCaller(incoming.get(HEADER_GUID),
                    incoming.get(HEADER_BEGIN_TIMESTAMP), parseCallChain(incoming.get(HEADER_CALL_CHAIN)));
        }
        // Replaces any context already on this thread; endTransaction clears the slot only if it
        // still holds this same context.
        btContexts.get().currentTransaction = ctc;
        logger.debugParams("Started {} (correlation header {})", ctc, correlationHeader);
        return ctc;
    }

    public ICurrentTransactionContext continueTransaction(SegmentOriginInfo task) {
        // The business transaction is taken from the origin's transaction, so the segment joins
        // the original BT rather than naming a new one.
        ICurrentTransactionContext ctc = segmentManager.beginSegment(task, task.txn().getBusinessTransaction());
        btContexts.get().currentTransaction = ctc;
        return ctc;
    }

    public void endTransaction(ICurrentTransactionContext ctc, Throwable thrown) {
        // The finally block clears the thread slot even if reporting or ending the segment throws.
        try {
            if (thrown != null) {
                ctc.reportError(new ExceptionError(thrown));
            }
            // A segment context is ended against the snapshot policy before the manager ends it;
            // other contexts go straight to endSegment.
            if (ctc instanceof LocalSegmentContext) {
                ((LocalSegmentContext) ctc).end(snapshotPolicyHandler);
            }
            segmentManager.endSegment(ctc);
        } finally {
            BTContext context = btContexts.get();
            // The identity check leaves in place any different transaction that has since been set
            // on this thread.
            if (context.currentTransaction == ctc) {
                context.currentTransaction = null;
            }
        }
    }

    /**
     * A plain get serves known names without registering anything. For a new name the map size
     * decides: below 200 the name gets its own BT, otherwise it maps to "All Other Traffic". So
     * the first 200 distinct names keep their own BTs and later new names all share the overflow
     * one.
     */
    AgentBusinessTransaction businessTransaction(String name) {
        AgentBusinessTransaction abt = businessTransactions.get(name);
        if (abt == null) {
            String registered = businessTransactions.size() < MAX_BUSINESS_TRANSACTIONS ? name : OVERFLOW_BT_NAME;
            // computeIfAbsent makes threads racing on the same name share a single BT and a single
            // id.
            abt = businessTransactions.computeIfAbsent(registered,
                    n -> new AgentBusinessTransaction(lastBtId.incrementAndGet(), n));
        }
        return abt;
    }

    /**
     * Splits on '*' into key=value pairs split at the first '=', trimming both sides. Pairs with
     * no '=' or a leading '=' are dropped, and a later duplicate key wins. For example,
     * "btname=Cart * guid=g1 * bad" gives {btname=Cart, guid=g1}.
     */
    static Map<String, String> parseCorrelationHeader(String header) {
        Map<String, String> values = new HashMap<String, String>();
        if (header != null) {
            for (String pair : header.split("\\*")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return values;
    }

    /**
     * Returns null, not an empty list, for a missing or empty chain. Links with no "->" or an
     * empty source are skipped, so "A->B,C->D" gives the links A to B and C to D.
     */
    private static List<ComponentLink> parseCallChain(String chain) {
        if (chain == null || chain.isEmpty()) {
            return null;
        }
        List<ComponentLink> links = new ArrayList<ComponentLink>();
        for (String link : chain.split(",")) {
            int arrow = link.indexOf("->");
            if (arrow > 0) {
                links.add(new ComponentLink(link.substring(0, arrow), link.substring(arrow + 2)));
            }
        }
        return links;
    }

    public IBTContext getBTContext() {
        return btContexts.get();
    }

    public ICurrentTransactionContext getCurrentTransaction() {
        return getBTContext().getCurrentTransaction();
    }

    @Override
    public ThresholdCompareResult compareWithThresholds(AgentBusinessTransaction abt, int elapsedMillis) {
        // The field is read once into a local because setStallThresholdSeconds can replace it at
        // any time.
        StallRequestMonitor monitor = stallMonitor;
        ThresholdCompareResult stalled = monitor == null ? null : monitor.isStalled(abt, elapsedMillis);
        if (stalled != null) {
            return stalled;
        }
        boolean verySlow = elapsedMillis > verySlowThresholdMillis;
        if (verySlow || elapsedMillis > slowThresholdMillis) {
            return new ThresholdCompareResult(verySlow ? ThresholdCompareResult.Result.VERY_SLOW : ThresholdCompareResult.Result.SLOW,
                    elapsedMillis + "ms > " + (verySlow ? verySlowThresholdMillis : slowThresholdMillis) + "ms");
        }
        return new ThresholdCompareResult(ThresholdCompareResult.Result.NORMAL, null);
    }

    public boolean isEnableDefaultHTTPErrorCode() {
        return enableDefaultHTTPErrorCode;
    }

    @NodeProperty(key = "enable-default-http-error-code", defaultValue = "true")
    public void setEnableDefaultHTTPErrorCode(boolean enable) {
        enableDefaultHTTPErrorCode = enable;
    }

    public boolean isCaptureErrorURLs() {
        return captureErrorURLs;
    }

    @NodeProperty(key = "capture-error-urls", defaultValue = "true")
    public void setCaptureErrorURLs(boolean capture) {
        captureErrorURLs = capture;
    }

    @Override
    public int getMaxInProcessCorrelation() {
        return maxInProcessCorrelation;
    }

    @NodeProperty(key = "max-in-process-correlation", description = "Most segments of one transaction in this JVM",
            defaultValue = "100")
    public void setMaxInProcessCorrelation(int max) {
        maxInProcessCorrelation = max;
    }

    @NodeProperty(key = "slow-transaction-threshold-in-ms", defaultValue = "1000")
    public void setSlowThresholdMillis(int millis) {
        slowThresholdMillis = millis;
    }

    @NodeProperty(key = "very-slow-transaction-threshold-in-ms", defaultValue = "3000")
    public void setVerySlowThresholdMillis(int millis) {
        verySlowThresholdMillis = millis;
    }

    // A request running that long is stalled and aborted by the timeout monitor; 0: no monitor.
    @NodeProperty(key = "transaction-stall-threshold-in-seconds", defaultValue = "0")
    public void setStallThresholdSeconds(int seconds) {
        // Seconds are converted to milliseconds, so 30 gives 30000, and 0 or less removes the
        // monitor. The segment manager is given the same instance, or null.
        stallMonitor = seconds > 0 ? new StallRequestMonitor(seconds * 1000) : null;
        segmentManager.setStallRequestMonitor(stallMonitor);
        logger.info("Stall threshold " + (seconds > 0 ? seconds + "s" : "off"));
    }

    public IEndUserDataContext getEUMContext() {
        BTContext context = btContexts.get();
        // The context is rebuilt when it is missing or was made for a different transaction than
        // the thread's current one, which may be null.
        if (context.eumContext == null || !context.eumContext.isFor(context.currentTransaction)) {
            context.eumContext = new EndUserDataContext(context.currentTransaction, configManager);
        }
        return context.eumContext;
    }

    // The thread that later runs the object checks the task out and calls continueTransaction.
    public void trackObjectAcrossThreadsCorrelationInfo(Object trackedObject, Object correlationInfo) {
        // Only a LocalSegmentContext can be carried. Its origin info is checked in under
        // trackedObject, with -1 passed where CustomActivityContextHelper.handOn passes a
        // transformation id.
        ICurrentTransactionContext ctc = getCurrentTransaction();
        if (ctc instanceof LocalSegmentContext) {
            segmentManager.checkInFutureTask(trackedObject, ((LocalSegmentContext) ctc).createOriginInfo(-1, correlationInfo));
        } else {
            logger.debugParams("No transaction on this thread to carry to {}", trackedObject);
        }
    }
}
