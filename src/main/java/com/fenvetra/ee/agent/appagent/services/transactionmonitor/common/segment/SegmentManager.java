/*
 * Tracks the asynchronous segments of server transactions, keyed by the identity of the task
 * object ("fulcrum") that carries them across threads. A check-in stores a SegmentOriginInfo in a
 * bounded weak-key identity map and increments the owning transaction's async task count. A
 * checkout either removes the entry (single use) or leaves it for further clones, and takes a
 * segment permit from the transaction. Cancel, dispose, abort and lost entries decrement the
 * count, and each decrement checks whether the transaction is complete so it can leave
 * activeTransactionsRoll. A scheduled TimeoutMonitor aborts stalled transactions and purges their
 * map entries. legacyMode switches context creation to CurrentTransactionContext, which bypasses
 * all of this tracking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.TxnTracer.Action.*;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.ConcurrentIdentitySet;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages segment creation and completion in a distributed transaction
 * This class exposes two instrumentation-driven APIs:
 * <ol>
 * 	<li>Async segment API
 * 		<ul>
 * 			<li>checkInFutureTask records a segment that's asynchronous to its transaction</li>
 * 			<li>checkOutFutureTask lets a thread take ownership of a previously created segment</li>
 * 		</ul>
 * 	</li>
 * 	<li>Synchronous segment API
 * 		<ul>
 * 			<li>beginSegment discovers a propagated transaction coming from the calling thread</li>
 * 			<li>endSegment honors completion of the segment tracking</li>
 * 		</ul>
 * 	</li>
 * </ol>
 *
 *  Two segment-related collections are kept:
 *  <ol>
 *  <li>{@link SegmentManager#futureTaskMap} contains the segment data for multiple lookups, including cloned future tasks.</li>
 *
 *  <li>{@link SegmentManager#activeTransactionsRoll} contains the in-flight server transactions.</li>
 *  </ol>
 *
 * @see AsyncInstrumentationStrategy
 *
 */
@Singleton
public class SegmentManager implements ISegmentManager, AsyncInstrumentationStrategy.Listener,
		AdaptableConcurrentHashMap.StaleEntryListener<SegmentOriginInfo> {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.SegmentManager");
	/**
	 * Used only in removedValue, which the map may invoke repeatedly for many lost entries.
	 */
	private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 5, 30000L);
	/**
	 * Bound passed to futureTaskMap; this manager is registered as its StaleEntryListener, so
	 * entries the map drops as stale arrive in removedValue.
	 */
	private static final int DEFAULT_MAP_SIZE = 2000;

	/**
	 * This map is shared with async task checkin/cancel/get, so has to handle multithreaded activity.
	 * The periodic timeout monitor purges entries belonging to aborted {@link ServerTransaction}s.
	 */
	private final BoundedConcurrentWeakKeyIdentityHashMap<Object, SegmentOriginInfo> futureTaskMap;
	/**
	 * Receives reports of instrumentation sites whose announced segments were lost.
	 */
	private final InterceptorHealthMediator interceptorHealthMediator;


	/**
	 * Tracks root server transactions that started on this node so we have a chance of timing them out safely.
	 * Used by the timeout monitor
	 */
	private final ConcurrentIdentitySet<ServerTransaction> activeTransactionsRoll;
	/**
	 * Stays null unless setStallRequestMonitor is called; while null, the timeout monitor skips
	 * stall detection and the purge of aborted entries.
	 */
	private StallRequestMonitor stallMonitor;
	private final ServerTransactionReporter reporter;
	/**
	 * True when the constructor instrumentation strategy is in use; it is set at construction and
	 * again through switchInstrumentationStrategy.
	 */
	private boolean legacyMode;
	/**
	 * In milliseconds; defaults to one minute. Can be overwritten via Node Properties.
	 */
	private volatile int minStallThreshold = 60000;
	private static final int DEFAULT_MIN_STALL_THRESHOLD_IN_SECONDS = 60;

	@Inject
	public SegmentManager(AsyncInstrumentationStrategy strategy,
	                      IAgentSchedulerManager schedulerManager, InterceptorHealthMediator healthMediator,
	                      ServerTransactionReporter serverTransactionReporter,
	                      IConfigManager configManager) {
		this.interceptorHealthMediator = healthMediator;
		reporter = serverTransactionReporter;
		futureTaskMap = new BoundedConcurrentWeakKeyIdentityHashMap<Object, SegmentOriginInfo>(schedulerManager,
				DEFAULT_MAP_SIZE,
				"TransactionMonitoringService", "SegmentManager-futureTaskMap-limit", this, logger);
		activeTransactionsRoll = new ConcurrentIdentitySet<ServerTransaction>();
		determineMode(strategy.shouldUseConstructorInstrumentationForAsync());
		strategy.registerListener(this);
		// first run after 60 seconds, then every 10 seconds
		schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(createTimeoutMonitor(),
				60L,
				10L,
				AgentTimeUnit.SECONDS
		);
		configManager.registerConfigPropertyChangeListener(this);

	}

	/**
	 * optionally set a {@link StallRequestMonitor} that allow threads to check whether they should throttle down;
	 * aggressively cancels async transactions that exceed the processing duration
	 *
	 * @param mon a legit {@link StallRequestMonitor}
	 */
	@Override
	@Deprecated
	public void setStallRequestMonitor(StallRequestMonitor mon) {
		stallMonitor = mon;
	}

	@Override
	public ICurrentTransactionContext createAndStartNewTransaction(AgentBusinessTransaction abt, ITransactionMonitor txMonitor) {
		ICurrentTransactionContext result;
		// Legacy contexts have no ServerTransaction, so they never enter activeTransactionsRoll
		// and the timeout monitor never sees them.
		if (legacyMode) {
			result = new CurrentTransactionContext(abt);
		} else {
			// Each transaction gets its own SegmentCountTracker. That tracker counts the origin
			// segment as one issued permit and raises a configured maximum below 1 to 1.
			ServerTransaction txn = new ServerTransaction(reporter, abt, new SegmentCountTracker(logger, txMonitor.getMaxInProcessCorrelation()));
			result = new LocalSegmentContext(txn);
			// Stays in the roll until checkCompleteness finds the transaction completed; until
			// then the timeout monitor can abort it.
			activeTransactionsRoll.add(txn);
			logger.debugParams("Starting continuing ServerTransaction {}", new Object[]{txn});
		}
		return result;
	}

	@Override
	public ICurrentTransactionContext createContextForThread(AgentBusinessTransaction abt, Thread thread, ITransactionMonitor txMonitor, IAgentProperties propertyContainer) {
		ICurrentTransactionContext result;
		if (legacyMode) {
			Thread targetThread = thread == null ? Thread.currentThread() : thread;
			result = new CurrentTransactionContext(abt, targetThread, txMonitor, propertyContainer);
		} else {
			// The non-legacy path only builds a context for the calling thread; passing any
			// explicit thread throws.
			if (thread != null) {
				throw new IllegalStateException("Cross-thread LocalSegmentContext is not supported");
			}
			ServerTransaction txn = new ServerTransaction(reporter, abt, new SegmentCountTracker(logger, txMonitor.getMaxInProcessCorrelation()));
			result = new LocalSegmentContext(txn, Thread.currentThread(), txMonitor, propertyContainer);
			activeTransactionsRoll.add(txn);
			logger.debugParams("Starting top-level ServerTransaction {}", new Object[]{txn});
		}
		return result;
	}

	@Override
	public boolean checkInFutureTask(Object fulcrum, SegmentOriginInfo soi) {
		final ServerTransaction transaction = soi.txn();
		// Rejected check-ins leave the map and the task count untouched.
		if (transaction.isAborted() || !transaction.hasRoomForFutureSegmentAnnouncements()) {
			logger.debugParams("Rejecting check-in request for {}", new Object[]{transaction});
			return false;
		}
		// Keys compare by identity, so a second check-in of the same object keeps the first entry
		// and returns false. Because keys are weak, an entry can also vanish once its task object
		// is collected.
		SegmentOriginInfo previousEntry = futureTaskMap.putIfAbsent(fulcrum, soi);
		boolean success = previousEntry == null;
		if (success) {
			try {
				incrementTaskCountForTransaction(soi);
				if (logger.isDebugEnabled()) {
					logger.debug("ServerTransaction@" + transaction.hashCode() + " - Checked-in " + descriptionOf(fulcrum) + ", map size is now " + futureTaskMap.fastApproximateSize());
				}
				transaction.track(CHECK_IN, soi, null);
			} catch (IllegalStateException ise) {
				// Undoes the insert when counting fails, so the map never holds an entry whose
				// task count was not incremented; the exception still propagates.
				futureTaskMap.remove(fulcrum);
				logger.error("Attempted to announce a future task " + AgentReflectionUtility.getClassName(fulcrum.getClass()) + " for an inactive transaction");
				throw ise;
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Multiple attempts to register async task for " + descriptionOf(fulcrum));
			}
		}
		return success;
	}

	@Override
	public void cancelFutureTask(Object fulcrum) {
		// killTask returns null both when nothing was mapped and when the decrement failed, so
		// CANCEL is tracked only for a fully undone check-in.
		SegmentOriginInfo info = killTask(fulcrum);
		if (info != null) {
			ServerTransaction txn = info.txn();
			if (logger.isDebugEnabled()) {
				logger.debug("ServerTransaction@" + txn.hashCode() + " - Canceled future task " + descriptionOf(fulcrum) + ", map size is now " + futureTaskMap.fastApproximateSize());
			}
			txn.track(CANCEL, info, null);
		} else if (logger.isTraceEnabled()) {
			logger.trace("Failed to cancel future task " + descriptionOf(fulcrum) + ", map size is now " + futureTaskMap.fastApproximateSize());
		}
	}

	/**
	 * Removing before decrementing means only the thread whose remove succeeds adjusts the count.
	 * On failure the entry is already gone but null is returned.
	 */
	private SegmentOriginInfo killTask(Object fulcrum) {
		SegmentOriginInfo info = futureTaskMap.remove(fulcrum);
		if (info != null) {
			try {
				decrementTaskCountForTransaction(info);
			} catch (IllegalStateException e) {
				ServerTransaction txn = info.txn();
				logger.error("ServerTransaction@" + txn.hashCode() + " - Error cancelling future task " + descriptionOf(fulcrum) + ", map size is now " + futureTaskMap.fastApproximateSize(), e);
				return null;
			}
		}
		return info;
	}

	@Override
	public SegmentOriginInfo checkOutClonedTask(Object fulcrum) {
		// Uses get rather than remove, so a cloned task's entry stays mapped and each clone checks
		// out separately. Each checkout takes its own permit and its own task count increment.
		SegmentOriginInfo info = futureTaskMap.get(fulcrum);
		if (info != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("ServerTransaction@" + info.txn().hashCode() + " - Checking-out cloned future task " + descriptionOf(fulcrum) + ", map size remains " + futureTaskMap.fastApproximateSize());
			}
			if (info.txn().isAborted()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Transaction aborted, eliminating future task for " + info.txn());
				}
				// No permit has been taken yet on this path, so nothing needs to be returned.
				killTask(fulcrum);
				return null;
			} else if (!newSegmentPermissionGranted(info)) {
				if (logger.isDebugEnabled()) {
					logger.debugParams("Number of segments over the limit, forcefully cancelling task {} for {}", new Object[]{descriptionOf(fulcrum), info.txn()});
				}
				// The entry is removed here, so later clones of this task also find nothing.
				SegmentOriginInfo removedToken = killTask(fulcrum);
				if (removedToken != null) {
					removedToken.txn().track(CANCEL, removedToken, null);
				}
				return null;
			}

			// transaction still active and permit granted, check out cloned instance
			try {
				// The permit is already held at this point; if incrementing fails, the permit is
				// handed back so issued permits keep matching segments that actually run.
				incrementTaskCountForTransaction(info);
				info.txn().track(CLONE_OUT, info, null);
				if (logger.isDebugEnabled()) {
					logger.debug("ServerTransaction@" + info.txn().hashCode() + " - Checked-out cloned " + descriptionOf(fulcrum) + ", map size is now " + futureTaskMap.fastApproximateSize());
				}
			} catch (IllegalStateException ise) {
				logger.info("Failure to clone future task " + AgentReflectionUtility.getClassName(fulcrum.getClass()));
				returnUnusedPermit(info);
				return null;
			}
			info.markForMultipleUse();
		}
		return info;
	}


	@Override
	public SegmentOriginInfo checkOutFutureTask(Object fulcrum) {
		// Remove makes this a one-time handover: only one thread receives the info. It reuses the
		// task count added at check-in rather than incrementing again.
		SegmentOriginInfo info = futureTaskMap.remove(fulcrum);
		if (info != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("ServerTransaction@" + info.txn().hashCode() + " - Checked-out future task " + descriptionOf(fulcrum) + ", map size is now " + futureTaskMap.fastApproximateSize());
			}
			info.txn().track(CHECK_OUT, info, null);
			if (info.txn().isAborted()) {
				logger.debugParams("Transaction aborted, eliminating future task for {}", new Object[]{info.txn()});
				// The segment will not run, so the check-in's count is released; no permit was
				// requested.
				decrementTaskCountForTransaction(info);
				return null;
			} else if ((!newSegmentPermissionGranted(info))) {
				logger.debugParams("Number of segments over the limit, forcefully disposing task for {}", new Object[]{info.txn()});
				// doDispose does not return a permit, since the refused request left none issued.
				doDispose(info);
				return null;
			}
		}
		return info;
	}

	private boolean newSegmentPermissionGranted(SegmentOriginInfo soi) {
		return soi.txn().obtainPermitForNewSegment();
	}

	private void returnUnusedPermit(SegmentOriginInfo soi) {
		soi.txn().returnPermitForNewSegment();
	}

	@Override
	public SegmentOriginInfo locateFutureTask(Object fulcrum) {
		// Pure lookup: map, task count and permits stay unchanged.
		SegmentOriginInfo result = futureTaskMap.get(fulcrum);
		if (logger.isDebugEnabled()) {
			if (result != null) {
				logger.debug("Located a task for " + result.txn());
			} else {
				logger.debug("Failed to locate task for key " + descriptionOf(fulcrum));
			}
		}

		return result;
	}

	@Override
	public void disposeTask(SegmentOriginInfo soi) {
		logger.debugParams("Disposing task for " + soi.txn(), new Object[0]);
		returnUnusedPermit(soi);
		doDispose(soi);
	}

	private void doDispose(SegmentOriginInfo soi) {
		soi.txn().track(DISPOSE, soi, null);
		decrementTaskCountForTransaction(soi);
	}


	@Override
	public ICurrentTransactionContext beginSegment(TransactionIdentificationContext parent, AgentBusinessTransaction abt) {
		ICurrentTransactionContext result;
		// Only a SegmentOriginInfo parent yields a tracked LocalSegmentContext; any other parent,
		// null included, gets an untracked CurrentTransactionContext.
		if (parent instanceof SegmentOriginInfo) {
			SegmentOriginInfo soi = (SegmentOriginInfo) parent;
			result = new LocalSegmentContext(soi.parent(), abt);
			logger.debugParams("Created new segment {} for {}", new Object[]{result, soi.txn()});
			soi.txn().track(SEGMENT_START, soi, (LocalSegmentContext) result);
		} else {
			result = new CurrentTransactionContext(abt);
		}
		return result;
	}

	@Override
	public void endSegment(ICurrentTransactionContext segment) {
		// Contexts of other types, such as legacy ones, are ignored.
		if (segment instanceof LocalSegmentContext) {
			LocalSegmentContext lsc = (LocalSegmentContext) segment;
			logger.debugParams("Ending segment {}", new Object[]{segment});
			lsc.txn().track(SEGMENT_END, null, lsc);
			terminateSegment(lsc);
		}
	}

	@Override
	public void abortSegment(LocalSegmentContext lsc, String reason) {
		logger.info("Aborting segment " + lsc + " reason: " + reason);
		final ServerTransaction txn = lsc.txn();
		// SEGMENT_ABORT is tracked before the transaction is aborted. The segment is then
		// terminated like a normal end, so the aborted transaction can still be removed from the
		// roll.
		lsc.txn().track(SEGMENT_ABORT, null, lsc);
		txn.abort(reason);
		terminateSegment(lsc);
	}

	private void terminateSegment(LocalSegmentContext segment) {
		// Completion and the roll check run only when the segment grants permission; otherwise
		// only a warning is logged.
		boolean permissionGranted = segment.obtainPermissionToTerminate();
		if (permissionGranted) {
			final ServerTransaction txn = segment.txn();
			txn.onSegmentComplete(segment);
			checkCompleteness(txn);
		} else {
			logger.warn("Failed to get permission to terminate segment " + segment);
		}
	}

	@Override
	public void switchInstrumentationStrategy(boolean isConstructorStrategy) {
		determineMode(isConstructorStrategy);
	}

	private void determineMode(boolean isConstructorStrategy) {
		legacyMode = isConstructorStrategy;
	}


	@Override
	public void removedValue(SegmentOriginInfo lostEntry) {
		// Reached for entries the bounded map drops.
		rateLimitLogger.warn("Detected lost future segment for " + lostEntry.txn() + "; reporting unhealthy location " + lostEntry.getAnnouncingId());
		try {
			// A failed decrement is ignored so the loss is still tracked and the announcing site
			// is still reported unhealthy.
			decrementTaskCountForTransaction(lostEntry);
		} catch (IllegalStateException ignored) {}
		lostEntry.txn().track(LOST_ENTRY, lostEntry, null);
		interceptorHealthMediator.recordUnhealthyInterceptor(lostEntry.getAnnouncingId());
	}

	private void incrementTaskCountForTransaction(SegmentOriginInfo soi) {
		final ServerTransaction transaction = soi.txn();
		try {
			transaction.incrementAsyncTasksCount();
		} catch (IllegalStateException ise) {
			logger.warn("Attempted to increment task count for an inactive transaction " + transaction);
			throw ise;
		}
	}

	private void decrementTaskCountForTransaction(SegmentOriginInfo soi) {
		final ServerTransaction transaction = soi.txn();
		try {
			transaction.decrementAsyncTasksCount();
			// Checking after every decrement lets a transaction leave the roll as soon as its last
			// task is gone.
			checkCompleteness(transaction);
		} catch (IllegalStateException ise) {
			logger.error("Attempted to decrement task count for an inactive transaction " + transaction);
			throw ise;
		}
	}

	private void checkCompleteness(ServerTransaction txn) {
		if (txn.isCompleted()) {
			activeTransactionsRoll.remove(txn);
		}
	}

	@Override
	public void onTransactionMonitorHotDisable() {
		// Aborting first marks every rolled transaction as aborted, so the purge that follows
		// releases all of their entries.
		abortAllTransactions("Terminated by Transaction Monitoring disablement");
		purgeStaleTaskMapEntries();
		logger.info("Disabled monitoring, task map size is now " + futureTaskMap.fastApproximateSize());
		interceptorHealthMediator.onTransactionMonitorHotDisable();
	}

	@Override
	public void onTransactionMonitorHotEnable() {
		SegmentManagerHelper.onTransactionMonitorHotEnable();
		interceptorHealthMediator.onTransactionMonitorHotEnable();
	}

	private void abortAllTransactions(String message) {
		Iterator<ServerTransaction> txnIterator = activeTransactionsRoll.getSet().iterator();
		while (txnIterator.hasNext()) {
			final ServerTransaction txn = txnIterator.next();
			txn.abort(message);
		}
	}

	private void purgeStaleTaskMapEntries() {
		// Walks the key set while other threads may still check in or out.
		for (Object taskKey : futureTaskMap.keySet()) {
			SegmentOriginInfo soi =  futureTaskMap.get(taskKey);
			if (soi == null) { // taskKey was garbage-collected
				continue;
			}
			final ServerTransaction txn = soi.txn();
			if (txn.isAborted()) {
				logger.debugParams("Removing stale task map entry with transformationId={} for {}", new Object[]{soi.getAnnouncingId(), txn});
				// Decrements only if this thread's remove succeeded, so a concurrent checkout or
				// cancel of the same key cannot cause a double decrement.
				if (futureTaskMap.remove(taskKey) != null) {
					decrementTaskCountForTransaction(soi);
				}
			}
		}
	}

	@NodeProperty(key = "min-transaction-stall-threshold-in-seconds",
			description = "Minimum threshold for stalling/abandoning asynchronous transactions, in seconds",
			defaultValue = "60")
	public void setNewMinStallThreshold(int newMinStallThresholdInSeconds) {
		// Converts seconds to milliseconds, for example 90 becomes 90000; the timeout monitor
		// reads the new value on its next run.
		this.minStallThreshold = newMinStallThresholdInSeconds * 1000;
	}

	/**
	 * Runs on the agent scheduler: first after 60 seconds, then 10 seconds after each run ends.
	 */
	private static class TimeoutMonitor implements IAgentRunnable {
		private SegmentManager parent;

		public TimeoutMonitor(SegmentManager parent) {
			this.parent = parent;
		}

		@Override
		public void run() {
			try {
				boolean isPurgeNeeded = false;
				// A purge happens only when stall detection ran and saw an aborted transaction;
				// inspectMaps runs on every pass regardless.
				if (parent.stallMonitor != null) {
					isPurgeNeeded = lookForAbortedTransactions();
				}
				if (isPurgeNeeded) {
					parent.purgeStaleTaskMapEntries();
				}
				inspectMaps();
			} catch (Exception e) { // can't allow exceptions to bubble up since this is run by a scheduler
				logger.error("TimeoutMonitor exception", e);
			}
		}

		/**
		 * walks {@link SegmentManager#activeTransactionsRoll} and cancels requests that exceed a {@link ThresholdCompareResult.Result#ABANDONED}
		 * @return {@code true} if any {@link ServerTransaction#isAborted()} transactions were found
		 */
		private boolean lookForAbortedTransactions() {
			boolean anythingUnhealthy = false;
			long now = ClockUtils.getCurrentTime();
			Iterator<ServerTransaction> txnIterator = parent.activeTransactionsRoll.getSet().iterator();
			while (txnIterator.hasNext()) {
				final ServerTransaction txn = txnIterator.next();
				AgentBusinessTransaction agentBT = txn.getBusinessTransaction();
				long timeElapsed = txn.timeElapsedUntil(now);
				// Transactions without a business transaction or without a start timestamp are
				// never timed out.
				if (
						!txn.isAborted() &&
								(agentBT != null && (timeElapsed != ServerTransaction.NO_TIMESTAMP))
						) {
					// With the default 60000 ms, a transaction 45000 ms old is not checked. One
					// 70000 ms old is passed to the stall monitor as an int and is aborted only if
					// the result is ABANDONED.
					if (timeElapsed >= parent.minStallThreshold) {
						ThresholdCompareResult tcr = parent.stallMonitor.isStalled(agentBT, (int) timeElapsed);
						if (tcr != null && tcr.getResult() == ThresholdCompareResult.Result.ABANDONED) {
							logger.info("After " + timeElapsed + "ms, timing out " + txn);
							txn.abort(tcr.getMessage());
						}
					}
				}
				// Also counts transactions aborted elsewhere, such as by abortSegment, so their
				// leftover entries get purged.
				if (txn.isAborted()) {
					anythingUnhealthy = true;
				}
			}
			return anythingUnhealthy;
		}


		/**
		 * debugging aide
		 */
		private void inspectMaps() {
			SegmentManagerHelper.inspectMaps(parent.futureTaskMap, parent.activeTransactionsRoll, logger);
		}
	}


	/**
	 * Package-private factory that the constructor uses to schedule the monitor.
	 */
	IAgentRunnable createTimeoutMonitor() {
		return new TimeoutMonitor(this);
	}

	private String descriptionOf(Object fulcrum) {
		if (fulcrum == null) {
			return "NULL";
		} else {
			// Class name plus identity hash, so distinct task instances stay distinguishable even
			// when they override hashCode or toString.
			return AgentReflectionUtility.getClassName(fulcrum.getClass()) + "@" + System.identityHashCode(fulcrum);
		}
	}
}
