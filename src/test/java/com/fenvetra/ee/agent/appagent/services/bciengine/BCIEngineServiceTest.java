/*
 * Runs the bytecode instrumentation engine inside the test JVM, attached through ByteBuddy's
 * agent, against an in-memory H2 database. Setup redirects stdout into a buffer and opens H2
 * connections before starting the engine, so those classes are already loaded when it starts. The
 * tests then search the buffer for the engine's identification and timing messages. The engine,
 * the connections and the buffer are static and shared by all tests, so output from every test
 * accumulates and each assert searches the whole buffer.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.XAResourceInterceptor;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.sql.Connection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BCIEngineServiceTest {

    /**
     * The real stdout is kept so that restore can put it back and the first test can echo the
     * captured text.
     */
    private static final PrintStream console = System.out;
    /**
     * Collects everything printed while the tests run; it is never reset between tests.
     */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static Instrumentation instrumentation;
    private static BCIEngineService engine;
    private static Connection connection;
    private static XAConnection xaConnection;

    @BeforeAll
    static void startEngineAfterH2IsLoaded() throws Exception {
        // Redirected before the engine starts so that its startup messages are captured too;
        // autoflush writes each println straight into the buffer.
        System.setOut(new PrintStream(out, true));
        // ByteBuddyAgent.install attaches an agent to the running JVM and returns its
        // Instrumentation, which the engine uses to transform classes.
        instrumentation = ByteBuddyAgent.install();
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:bci");
        // loaded before the engine starts: identified and retransformed
        connection = dataSource.getConnection();
        xaConnection = dataSource.getXAConnection();
        // The engine is built only after the H2 classes are loaded, so it has to find and
        // retransform classes that already exist.
        engine = new BCIEngineService(instrumentation, new ServiceComponent());
        engine.start();
    }

    @AfterAll
    static void restore() throws Exception {
        connection.close();
        xaConnection.close();
        System.setOut(console);
    }

    @Test
    void identifiesJdbcClassesOnceAndTimesXaCalls() throws Exception {
        // Creating each statement kind loads and uses the matching H2 class, so the engine can
        // identify it.
        connection.createStatement().close();
        connection.prepareStatement("SELECT 1").close();
        connection.prepareCall("SELECT 1").close();
        // Retransforming the connection class a second time is what the count of exactly 1 below
        // checks against: the class is reported once, not once per transformation.
        instrumentation.retransformClasses(JdbcConnection.class);

        XAResource xa = xaConnection.getXAResource();
        Xid xid = new TestXid(1, new byte[]{1}, new byte[]{1});
        // The full XA lifecycle (start, end, prepare, commit), each call of which should produce a
        // timing line.
        xa.start(xid, XAResource.TMNOFLAGS);
        xa.end(xid, XAResource.TMSUCCESS);
        xa.prepare(xid);
        xa.commit(xid, false);

        String printed = out.toString();
        console.print(printed);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of matches. For example, one match at the very end gives 2 pieces, which
        // gives a count of 1.
        assertEquals(1, printed.split("Identified JDBC Connection Class Name \\[org.h2.jdbc.JdbcConnection]", -1).length - 1);
        assertTrue(printed.contains("Identified JDBC Statement Class Name [org.h2.jdbc.JdbcStatement]"));
        assertTrue(printed.contains("Identified Prepared Statement Class Name [org.h2.jdbc.JdbcPreparedStatement]"));
        assertTrue(printed.contains("Identified Callable Statement Class Name [org.h2.jdbc.JdbcCallableStatement]"));
        for (String method : new String[]{"start", "end", "prepare", "commit"}) {
            assertTrue(printed.contains("Time Taken for class[org.h2.jdbcx.JdbcXAConnection] Method [" + method + "]"), method);
        }
        // JdbcDataSource and the driver implement none of the four interfaces
        assertFalse(printed.contains("JdbcDataSource"));
        assertFalse(printed.contains("org.h2.Driver"));
    }

    @Test
    void xaTimeOfOneThreadIsNotCutByAnotherThreadsCall() throws Exception {
        // The interceptor is called directly here, without any instrumentation, to test how it
        // measures time.
        XAResourceInterceptor interceptor = new XAResourceInterceptor();
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(xaConnection, "x", "rollback");
        interceptor.onMethodBegin(env);
        Thread.sleep(300);
        // A second thread begins on the same environment 300 ms after the first. If the begin time
        // were shared instead of kept per thread, the first thread's end would measure from the
        // later start and report less than 300.
        Thread other = new Thread(() -> interceptor.onMethodBegin(env));
        other.start();
        other.join();
        interceptor.onMethodEnd(env, env);
        String printed = out.toString();
        // 24 is the length of "Method [rollback] Time [". The text after it, up to the line break,
        // is parsed as the elapsed time.
        String time = printed.substring(printed.indexOf("Method [rollback] Time [") + 24).split("\\R")[0];
        assertTrue(Long.parseLong(time) >= 300, time);
    }

    @Test
    void failingInterceptorNeverReachesTheApplication() {
        Target target = new Target();
        // Matches exactly the Target class name and only its method run.
        MatchClassNameFilter filter = new MatchClassNameFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, Target.class.getName()), Set.of("run"));
        // Target is already loaded at this point, so the new rule has to apply to an existing
        // class.
        engine.getTransformationRuleEngine().registerRuleSet(
                new RuleSet("test", Set.of(new TransformationRule(filter, BrokenInterceptor.class))));

        // Both calls return the normal result even though the interceptor's constructor throws. A
        // build count of 1 shows that the constructor was tried once and not again on the second
        // call.
        assertEquals("a!", target.run("a"));
        assertEquals("b!", target.run("b"));
        assertEquals(1, BrokenInterceptor.built.get());
    }

    public static class Target {
        public String run(String value) {
            return value + "!";
        }
    }

    /**
     * An interceptor whose constructor counts each attempt and then throws, so no instance ever
     * exists.
     */
    public static class BrokenInterceptor extends AFastTrackedMethodInterceptor {
        static final AtomicInteger built = new AtomicInteger();

        public BrokenInterceptor() {
            built.incrementAndGet();
            throw new IllegalStateException("cannot build");
        }

        protected Object onMethodBeginTracked(Object o, String c, String m, Object[] p, int id) {
            return null;
        }

        protected void onMethodEndTracked(Object s, Object o, String c, String m, Object[] p, Throwable t, Object r, int id) {
        }

        public int getInterceptorId() {
            return -1;
        }

        public String getName() {
            return "broken";
        }

        public String getDescription() {
            return "broken";
        }
    }

    /**
     * The record components are named after the Xid getters, so the generated accessors implement
     * the interface.
     */
    record TestXid(int getFormatId, byte[] getGlobalTransactionId, byte[] getBranchQualifier) implements Xid {
    }
}
