package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

/**
 * This class is responsible for making sure that:
 * <ol>
 * <li>we don't exceed the permitted number of async segments</li>
 * <li>we keep announcing new segments if we have sufficient capacity / expected load</li>
 * </ol>
 */
public class SegmentCountTracker {

	/**
	 * Outstanding announcements are accepted as long as they stay below OVERBOOKING_FACTOR
	 * times the remaining free room for permits.
	 */
	private static final int OVERBOOKING_FACTOR = 8;
	private final IADLogger logger;
	/**
	 * The maximum number of segments allowed.
	 */
	private final int maxSegments;
	/**
	 * The number of permits currently issued, the origin segment's included.
	 */
	private final IAgentAtomicInteger numberOfIssuedPermits = new AgentAtomicIntegerImpl(1);


	SegmentCountTracker(IADLogger logger, int maximumNumberOfSegmentsAllowed) {
		this.logger = logger;
		// Never below 1, so a zero or negative setting still yields a cap of one.
		this.maxSegments = Math.max(1, maximumNumberOfSegmentsAllowed);
	}

	/**
	 * Tests if we should keep reporting future segments or throttle this activity.
	 * @param knownSegments the observed number of async segments
	 * @return true if there is room for segment announcements, false if we have
	 * too many outstanding segments in the map
	 */
	boolean hasRoomForAnnouncements(int knownSegments) {
		int nPermits = numberOfIssuedPermits.get();
		int outstandingAnnouncements = knownSegments - nPermits;
		int freeRoom = maxSegments - nPermits;
		// Example: maxSegments 10, 4 permits and 30 known segments give 26 outstanding against
		// 8*6=48, so true. Once permits reach maxSegments, freeRoom is 0 or less and the result is
		// always false. A negative outstanding count is clamped to 0.
		boolean result = (OVERBOOKING_FACTOR * freeRoom) > Math.max(0, outstandingAnnouncements);
		if (result) {
			logger.traceParams("Still room for announcements, knownSegments={}, #permits={}, free room={}", new Object[]{knownSegments, nPermits, freeRoom});
		} else {
			logger.debugParams("No room for announcements, knownSegments={}, #permits={}, free room={}", new Object[]{knownSegments, nPermits, freeRoom});
		}
		return result;
	}

	/**
	 * Reserves a permit for an expected new segment. This procedure guarantees
	 * an upper bound of segments
	 *
	 * @return true if a number of permits is still available, false if the new
	 * permit should not be given
	 */
	boolean obtainPermitForNewSegment() {
		// Increment first and roll back if over the cap, so two concurrent callers can't both pass
		// a check made before incrementing. The count can briefly exceed maxSegments.
		int n = this.numberOfIssuedPermits.incrementAndGet();
		if (n <= maxSegments) {
			logger.traceParams("Number of issued permits is {}, proceeding", new Object[]{n});
			return true;
		} else {
			n = this.numberOfIssuedPermits.decrementAndGet();
			logger.debugParams("Number of issued permits over the limit at {}", new Object[]{n});
			return false;
		}
	}

	/**
	 * Returns a previously issued permit that ended up not being used for a segment.
	 */
	void returnPermitForNewSegment() {
		// No lower bound is enforced, so call this only for a permit that
		// obtainPermitForNewSegment granted.
		int n = this.numberOfIssuedPermits.decrementAndGet();
		logger.debugParams("Returned a permit, now at {}", new Object[]{n});
	}
}
