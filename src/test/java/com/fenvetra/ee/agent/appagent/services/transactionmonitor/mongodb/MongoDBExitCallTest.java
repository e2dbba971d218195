/*
 * Tests MongoDB exit-call capture end to end and the command-event helper on its own. The first
 * test wires a ServiceComponent whose channel proxy answers false to every call and whose config
 * manager gets a scheduler proxy that only keeps the task handed to it, so the test can rerun that
 * reload on demand. It starts the bytecode engine with the JVM's Instrumentation from
 * ByteBuddyAgent, runs an in-memory MongoServer, and checks the MONGODBEXIT metadata of one BT's
 * request data store before and after enabling insert BSON capture. The second test checks BSON
 * truncation, value masking and a null exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType.MONGODBEXIT;
import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.ee.agent.appagent.kernel.*;
import com.fenvetra.ee.agent.appagent.kernel.spi.*;
import com.fenvetra.ee.agent.appagent.services.bciengine.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class MongoDBExitCallTest {

    @Test
    void commandsInABtAreStoredAsExitCalls() throws Exception {
        File properties = File.createTempFile("agent", ".properties");
        Runnable[] reload = new Runnable[1];
        var graph = new ServiceComponent();
        graph.bind(IAgentSchedulerManager.class, AgentSchedulerManager::getAgentGlobalScheduler);
        graph.bind(IConfigurationChannel.class, proxy(IConfigurationChannel.class, (p, m, a) -> false));
        graph.bind(IConfigManager.class, new PropertiesFileConfigManager(properties, proxy(IAgentScheduledExecutorService.class,
                (p, m, a) -> (reload[0] = (Runnable) a[0]) == null ? null : null)));
        var monitor = graph.get(TransactionMonitoringService.class).getTransactionMonitorInstance();
        new BCIEngineService(ByteBuddyAgent.install(), graph).start();
        var server = new MongoServer(new MemoryBackend());
        // Port 0 binds a free port, read back on the next line.
        server.bind("localhost", 0);
        String host = "localhost:" + server.getLocalAddress().getPort();
        // The /mongo transaction is left open so every insert below lands in this same store.
        var store = monitor.startTransaction("/mongo", null).getRequestDataStore();
        try (var client = MongoClients.create("mongodb://" + host)) {
            var users = client.getDatabase("db").getCollection("u");
            users.insertOne(new Document("name", "Ann"));
            // Without the BSON setting the stored entry carries a notice text instead of the
            // command document.
            assertTrue(store.getRequestDataStoreMetadata(MONGODBEXIT).toString().contains("] insert " + host + "/db Insert command. To enable BSON"));
            Files.writeString(properties.toPath(), "mongodb-collect-insert-bson=true\nmongodb-max-bson-length=20");
            // Moves the modification time 2 s ahead so the file reads as changed when the reload
            // runs.
            properties.setLastModified(properties.lastModified() + 2000);
            // Runs the captured reload task here, synchronously, in place of the scheduler.
            reload[0].run();
            users.insertOne(new Document("name", "Bob"));
            // With a 20-character limit the command text {"insert": ?, "order is exactly 20
            // characters and gets "..." appended; the collection name "u" is masked as ?.
            assertTrue(store.getRequestDataStoreMetadata(MONGODBEXIT).toString().endsWith("] insert " + host + "/db {\"insert\": ?, \"order..."));
        } finally {
            server.shutdownNow();
        }
    }

    /**
     * Gives the helper an object with commandName() and command() accessors.
     */
    record Event(String commandName, Object command) {
    }

    @Test
    void bsonShapingAndOtherEvents() {
        var logger = ADLoggerFactory.getLogger("test");
        var util = new ServiceComponent().get(CommandEventUtil.class);
        // The property is taken when the instance is built: capturing still keeps values after it
        // is cleared, while util masks them, and clearing it keeps it out of other tests.
        System.setProperty("agent.jdbc.capture.bind.variables", "true");
        var capturing = new ServiceComponent().get(CommandEventUtil.class);
        System.clearProperty("agent.jdbc.capture.bind.variables");
        var find = new Event("find", "{\"find\": \"u\", \"filter\": {}}");
        // The capturing instance keeps the value "u" and cuts the text after 20 characters,
        // {"find": "u", "filte, then adds "...".
        assertEquals("{\"find\": \"u\", \"filte...", capturing.extractBsonFromEvent(find, logger, false, 20));
        // Masking replaces every scalar with ?, including each array element and null, while keys
        // and nesting stay.
        assertEquals("{\"insert\": ?, \"documents\": [{\"tags\": [?, ?, ?]}]}", util.extractBsonFromEvent(new Event("insert",
                "{\"insert\": \"u\", \"documents\": [{\"tags\": [\"a\", 1.5, null]}]}"), logger, true, 99));
        // A null second argument yields no exit call.
        assertNull(util.createCurrentExitCall(logger, null, new Object[]{find}, new MongoDBConfiguration()));
    }

    /**
     * Builds a JDK dynamic proxy for one interface that routes every call to the handler.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
