/*
 * Checks that PropertiesFileConfigManager gives @NodeProperty setters and key listeners each
 * watched key's value on registration. After a reload, they get only the keys whose values
 * changed.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesFileConfigManagerTest {

    public static class Settings {
        final Set<String> calls = new TreeSet<>();

        /**
         * Used when the file lacks limit, as after the rewrite below.
         */
        @NodeProperty(key = "limit", defaultValue = "5")
        public void setLimit(int limit) {
            calls.add("limit=" + limit);
        }

        @NodeProperty(key = "on")
        public void setOn(boolean on) {
            calls.add("on=" + on);
        }

        @NodeProperty(key = "name")
        public void setName(String name) {
            calls.add("name=" + name);
        }
    }

    @Test
    void listenersGetCurrentValuesThenOnlyTheValuesThatChanged(@TempDir Path dir) throws Exception {
        File file = dir.resolve("agent.properties").toFile();
        // Nobody watches "other", and "on" is absent.
        Files.writeString(file.toPath(), "limit=7\nname=a\nother=1\n");
        var manager = new PropertiesFileConfigManager(file, AgentSchedulerManager.getAgentGlobalScheduler());
        var settings = new Settings();
        Set<String> service = new HashSet<>();
        manager.registerConfigPropertyChangeListener(settings);
        // Watches three keys under the service name svc.
        manager.registerConfigPropertyChangeListener("svc", new String[]{"limit", "on", "name"},
                (svc, name, value) -> service.add(svc + ":" + name + "=" + value));
        assertEquals(Set.of("limit=7", "name=a"), settings.calls, "no empty default for a boolean");
        assertEquals(Set.of("svc:limit=7", "svc:name=a"), service);

        Files.writeString(file.toPath(), "name=a\non=true\nother=2\n");
        // Moved 2 s later so that reload sees a newer file.
        assertTrue(file.setLastModified(file.lastModified() + 2000));
        settings.calls.clear();
        service.clear();
        manager.reload(); // what the scheduler runs every 10 s
        // limit was removed, so its setter gets the default 5; name is unchanged and gets no call.
        assertEquals(Set.of("limit=5", "on=true"), settings.calls, "removed: default; unchanged: no call");
        // The key listener gets null for the removed limit, not the default.
        assertEquals(Set.of("svc:limit=null", "svc:on=true"), service);
    }
}
