/*
 * Tests agent utilities: URL scrubbing, size-limited collections, a weak-key identity map that
 * reports collected entries, and getter chains with cached reflection failures.
 */
package com.fenvetra.ee.agent.util;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import akka.http.javadsl.model.HttpRequest;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.*;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.reflect.*;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class AgentUtilRulesTest {

    @Test
    void scrubberMasksUserInfoAndQueryValues() {
        var scrubber = new SensitiveDataScrubber();
        // User info up to the last @ before the host is masked, as is each query value (for q=a=b
        // everything after the first =), while the bare flag and the fragment stay.
        assertEquals("http://****@shop.example/a/b?id=****&flag&q=****#top",
                scrubber.scrubURL("http://bob:p@ss@shop.example/a/b?id=7&flag&q=a=b#top"));
        // An @ in the path is not user info, but one inside a query value is masked.
        assertEquals("https://shop.example/p@home?to=****", scrubber.scrubURL("https://shop.example/p@home?to=x@y"));
    }

    @Test
    void boundedCollectionsTakeNoNewKeysPastTheLimit() {
        var map = new BoundedConcurrentHashMap<String, Integer>(2, "svc", "map-limit");
        map.putIfAbsent("a", 1);
        map.put("b", 2);
        // At the limit of 2 a new key is refused: putIfAbsent returns the offered value 3 rather
        // than null and stores nothing.
        assertEquals(3, map.putIfAbsent("c", 3));
        // Existing keys still update past the limit, returning the old value 2.
        assertEquals(2, map.put("b", 20));
        assertEquals(Map.of("a", 1, "b", 20), map);
        var set = new BoundedHashSet<String>(1, "svc", "set-limit");
        // The set's limit is 1, so adding a second element returns false.
        assertTrue(set.add("a") && !set.add("b"));
        assertEquals(Set.of("a"), set);
    }

    @Test
    void weakIdentityMapKeepsEqualKeysApartAndReportsCollectedOnes() throws Exception {
        List<String> lost = new CopyOnWriteArrayList<>();
        // Limit 2; lost::add receives the value of each entry whose key is collected.
        var map = new BoundedConcurrentWeakKeyIdentityHashMap<Object, String>(AgentSchedulerManager::getAgentGlobalScheduler,
                2, "svc", "weak-limit", lost::add, ADLoggerFactory.getLogger("test"));
        // new String gives two equal but distinct keys, which this map keeps apart.
        Object[] keys = {new String("task"), new String("task"), new Object()};
        map.putIfAbsent(keys[0], "first");
        map.putIfAbsent(keys[1], "second");
        // An equal but different "task" finds nothing, since lookup is by identity.
        assertNull(map.get("task"));
        // The third key is refused at the limit of 2, so putIfAbsent returns its own value.
        assertEquals("third", map.putIfAbsent(keys[2], "third"));
        // Drops the only strong reference to keys[1]; keys[0] and keys[2] stay reachable.
        keys[1] = null;
        // Up to 200 GC rounds of 10 ms, calling size() on the map each round and stopping once
        // lost is non-empty.
        for (int i = 0; i < 200 && lost.isEmpty(); i++) {
            System.gc();
            Thread.sleep(10);
            map.size();
        }
        assertEquals(List.of("second"), lost);
        // With the collected entry gone there is room, so keys[2] is stored and null comes back.
        assertNull(map.putIfAbsent(keys[2], "third"));
    }

    record Slot(Object request) {
    }

    static class Conn {
        private final Slot _slot = new Slot(HttpRequest.create("/orders/7"));
        private final String state = "field";

        /**
         * state is both a field and a method; the gatherer must pick the method.
         */
        public String state() {
            return "method";
        }
    }

    @Test
    void getterChainsCallMethodsBeforeFieldsAndRepeatedFailuresAreCached() {
        Conn conn = new Conn();
        assertEquals("method", gather(createInvokedDataGathererConfig(new String[]{"state"}), conn, null));
        // The chain reads the private field _slot, the record accessor request, then uri and path
        // on the Akka request.
        Object path = gather(createInvokedDataGathererConfig(new String[]{"_slot", "request", "uri", "path"}), conn, null);
        assertEquals("/orders/7", String.valueOf(path));
        // A position config starts from args[index], here args[0], named "this".
        assertEquals(path, gather(createPositionDataGathererConfig(new String[]{"this", "uri", "path"}, 0),
                null, new Object[]{conn._slot.request()}));
        // A missing link yields null instead of an exception.
        assertNull(gather(createInvokedDataGathererConfig(new String[]{"_slot", "missing", "uri"}), conn, null));
        assertFalse(assertThrows(ReflectionException.class, () -> ReflectionUtility.getField(conn, "missing")).isCached());
        // The first failed lookup is reported uncached; repeating it gives a cached exception.
        assertTrue(assertThrows(ReflectionException.class, () -> ReflectionUtility.getField(conn, "missing")).isCached());
    }
}
