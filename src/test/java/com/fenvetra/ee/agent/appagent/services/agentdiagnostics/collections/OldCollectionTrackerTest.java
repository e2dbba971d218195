/*
 * Tests that the tracker stores one map per tracking info, and that it prints each tracked map
 * with its name, its entries and a size line. clearCaches empties only the maps registered with
 * the info flag set to true. The maps stay owned by the test, so the asserts can check their
 * contents directly after the tracker acts on them.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.CollectionTrackingInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class OldCollectionTrackerTest {

    @Test
    void summaryListsEveryMapAndClearCachesEmptiesOnlyStatelessOnes() {
        Map<String, String> cache = new ConcurrentHashMap<>();
        cache.put("k1", "v1");
        Map<String, String> state = new ConcurrentHashMap<>();
        state.put("k2", "v2");
        state.put("k3", "v3");

        OldCollectionTracker tracker = new OldCollectionTracker();
        CollectionTrackingInfo cacheInfo = new CollectionTrackingInfo("Cache", true);
        tracker.addMapToTrack(cacheInfo, new ConcurrentHashMap<>());
        tracker.addMapToTrack(cacheInfo, cache); // same info again replaces its map
        tracker.addMapToTrack(new CollectionTrackingInfo("State", false), state);

        String summary = tracker.getSummaryForMaps();
        assertTrue(summary.contains("\tCache\n"), summary);
        assertTrue(summary.contains("\tState\n"), summary);
        assertTrue(summary.contains("Key[k1] Value [v1]"), summary);
        assertTrue(summary.contains("Key[k3] Value [v3]"), summary);
        // "Total Size" appears once per tracked map, so exactly two occurrences show that the
        // first, replaced empty map is no longer listed.
        assertEquals(2, summary.split("Total Size").length - 1, summary);

        String report = tracker.clearCaches();
        assertTrue(report.contains("Cleared map [Cache]"), report);
        assertEquals(0, cache.size());
        // The map registered with flag false keeps both entries.
        assertEquals(2, state.size());
        // The summary reads the live map, so the cleared cache now shows a size of 0.
        assertTrue(tracker.getSummaryForMaps().contains("Total Size\t0\n"));
    }
}
