/*
 * Runs a fixed series of scenarios against in-process databases and servers and prints one line
 * for each result. main runs them in order: plain JDBC on an in-memory H2 database, an XA insert
 * into the same table, an embedded Tomcat driven by HTTP GETs, JSP pages on a second Tomcat, and
 * an Akka HTTP server. Each server binds to localhost on port 0, and the port it actually got is
 * read back to build the request URLs. The servlet's /outbound and /mongo paths call httpClients
 * and mongo, so those run on a Tomcat request thread while that request is still open. The Tomcat,
 * MongoDB and Akka servers are stopped in finally blocks.
 */
package example;

import akka.actor.ActorSystem;
import akka.http.javadsl.ConnectHttp;
import akka.http.javadsl.Http;
import akka.http.javadsl.ServerBinding;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.StatusCodes;
import akka.http.javadsl.server.AllDirectives;
import akka.http.javadsl.server.Route;
import akka.stream.ActorMaterializer;
import akka.stream.Materializer;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.bson.Document;
import org.h2.jdbcx.JdbcDataSource;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * The monitored application: each part exercises what one area of the agent watches.
 */
public class ExampleApp {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
     * Without it, the table that jdbc creates would be gone when xaTransaction opens a new
     * connection, and the XA insert would fail.
     */
    private static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    /**
     * The order matters: xaTransaction inserts into the item table that jdbc creates, so swapping
     * the first two calls breaks the XA step. An exception from any step ends main and skips the
     * steps after it.
     */
    public static void main(String[] args) throws Exception {
        jdbc();
        xaTransaction();
        servlet();
        eum();
        akka();
    }

    /** A connection, a statement, a prepared and a callable statement on an in-memory H2 database. */
    static void jdbc() throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL);
             Statement statement = connection.createStatement()) {
            // The database outlives this connection, so a second call to jdbc in the same JVM
            // fails because the table already exists.
            statement.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(50))");
            // Row id 1 is inserted here; xaTransaction uses id 2 so the primary key stays unique.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO item VALUES(?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "first");
                insert.executeUpdate();
            }
            // A plain SELECT goes through prepareCall, so the count is read through a
            // CallableStatement. After the single insert above it prints Items: 1.
            try (CallableStatement count = connection.prepareCall("SELECT COUNT(*) FROM item");
                 ResultSet rs = count.executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next() is not checked.
                rs.next();
                System.out.println("Items: " + rs.getInt(1));
            }
        }
    }

    /** One XA transaction through H2's XADataSource: start, end, prepare, commit. */
    static void xaTransaction() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(DB_URL);
        // The XAConnection holds the physical connection. Closing it in finally releases it
        // whether or not the transaction committed.
        XAConnection xaConnection = dataSource.getXAConnection();
        try {
            XAResource xaResource = xaConnection.getXAResource();
            // Format id 1 with one-byte global and branch ids. Start, end, prepare and commit all
            // take this same Xid, so they all act on one branch.
            Xid xid = new ExampleXid(1, new byte[]{1}, new byte[]{1});
            // TMNOFLAGS starts a new branch. Work done on xaConnection.getConnection() belongs to
            // that branch until end is called.
            xaResource.start(xid, XAResource.TMNOFLAGS);
            try (PreparedStatement insert = xaConnection.getConnection().prepareStatement("INSERT INTO item VALUES(?, ?)")) {
                insert.setInt(1, 2);
                insert.setString(2, "second");
                insert.executeUpdate();
            }
            // TMSUCCESS ends the branch's work as successful. Prepare is only valid after this
            // end.
            xaResource.end(xid, XAResource.TMSUCCESS);
            // Commit runs only when prepare returns XA_OK, and false asks for a two-phase commit
            // of the prepared branch. Any other prepare result skips the commit, yet the message
            // below still prints.
            if (xaResource.prepare(xid) == XAResource.XA_OK) {
                xaResource.commit(xid, false);
            }
            System.out.println("XA transaction committed");
        } finally {
            xaConnection.close();
        }
    }

    /**
     * An embedded Tomcat on a free localhost port with one servlet, and requests to it: plain, one
     * continuing a trace (traceparent) and a BT (singularityheader), one the servlet fails with an
     * exception, and with -Dexample.slowSeconds=N one that takes N seconds.
     */
    static void servlet() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
        // Port 0 lets the OS pick a free port. The real port is only known after start.
        tomcat.setPort(0);
        // Binding to localhost keeps the server off other network interfaces.
        tomcat.getConnector().setProperty("address", "localhost");
        // Root context with no document base, so nothing is served from files and every request
        // needs a servlet.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "example", new ExampleServlet());
        context.addServletMappingDecoded("/*", "example");
        tomcat.start();
        try {
            // getLocalPort returns the port that was actually bound, which is why it is read after
            // start.
            String base = "http://localhost:" + tomcat.getConnector().getLocalPort();
            get(base + "/hello", null, null);
            get(base + "/api/orders/42", "traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
            get(base + "/inventory", "singularityheader", "btname=/checkout*guid=example-guid-1*callchain=Shop->Inventory");
            get(base + "/fail", null, null);
            get(base + "/outbound", null, null);
            get(base + "/mongo", null, null);
            // This request is made from main's thread, not from inside a servlet. Its URI still
            // matches the servlet's /downstream check because getRequestURI leaves out the query
            // string.
            try (CloseableHttpClient client = HttpClients.createDefault(); // outside any BT: passes untouched
                 CloseableHttpResponse response = client.execute(new HttpGet(base + "/downstream?outside=bt"))) {
                // Consuming the entity releases the connection before the response and the client
                // are closed.
                EntityUtils.consume(response.getEntity());
            }
            get(base + "/status/404", null, null);
            get(base + "/status/500", null, null);
            // Integer.getInteger returns the default 0 when the property is missing or not a
            // number, so /slow is requested only for a positive value. For example,
            // -Dexample.slowSeconds=3 makes one request that takes about 3 seconds.
            if (Integer.getInteger("example.slowSeconds", 0) > 0) {
                get(base + "/slow", null, null);
            }
        } finally {
            // stop ends request handling and destroy then frees the server's components. Both run
            // even when a request above threw.
            tomcat.stop();
            tomcat.destroy();
        }
    }

    /**
     * Sends one GET with at most one extra header, reads and discards the body, and prints the
     * status. An IOException, such as a refused connection, reaches the caller.
     */
    private static void get(String url, String header, String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above, HttpURLConnection throws from getInputStream, so those
        // bodies come from getErrorStream. For example, /status/404 gives 404 and the error stream
        // is read.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream can return null when no body was sent, hence the check.
        if (body != null) {
            body.readAllBytes();
            body.close();
        }
        System.out.println("GET " + url + " -> " + status);
    }

    /**
     * Exit calls inside the servlet's BT: a CloseableHttpClient, one to a URL without a port that
     * nothing answers here (localhost:80), and the deprecated DefaultHttpClient (its request director).
     */
    @SuppressWarnings("deprecation")
    static void httpClients(String base) throws IOException {
        // Called from the servlet for /outbound, so base points back at the same Tomcat.
        // /downstream is then served while the /outbound request is still open.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            try (CloseableHttpResponse response = client.execute(new HttpGet(base + "/downstream"))) {
                EntityUtils.consume(response.getEntity());
                // getFirstHeader returns null when the response lacks that header, and null is
                // then printed.
                System.out.println("HttpClient -> " + response.getStatusLine() + ", " + response.getFirstHeader("appd.tier.component.id"));
            }
            try {
                // A URL without a port means port 80. With nothing listening there, execute throws
                // an IOException, which is caught and printed so the legacy client below still
                // runs.
                client.execute(new HttpGet("http://localhost/unanswered")).close();
            } catch (IOException e) {
                System.out.println("HttpClient to localhost:80 failed: " + e.getMessage());
            }
        }
        // DefaultHttpClient is not closeable. Shutting down its connection manager in finally
        // frees its connections.
        DefaultHttpClient legacy = new DefaultHttpClient();
        try {
            System.out.println("DefaultHttpClient -> " + legacy.execute(new HttpGet(base + "/downstream?password=secret")).getStatusLine());
        } finally {
            legacy.getConnectionManager().shutdown();
        }
    }

    /** In the /mongo BT: an in-memory MongoDB server on a free localhost port, an insert and a find. */
    static void mongo() {
        // Port 0 again picks a free port, and getLocalAddress reports the one that was bound for
        // the connection string.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", 0);
        // The try-with-resources closes the client before the finally block shuts the server down.
        try (var client = MongoClients.create("mongodb://localhost:" + server.getLocalAddress().getPort())) {
            var users = client.getDatabase("shop").getCollection("users");
            users.insertOne(new Document("name", "Ann").append("age", 31));
            // The filter age > 30 matches the inserted document (age 31), so first() prints that
            // document rather than null.
            System.out.println("MongoDB find -> " + users.find(new Document("age", new Document("$gt", 30))).first());
        } finally {
            server.shutdownNow();
        }
    }

    /**
     * End-user monitoring: JSP pages on an embedded Tomcat, one requested directly, two reached through
     * a servlet, one with a head, one without; and an HTML page through the Weblogic servlet context stand-in.
     */
    static void eum() throws Exception {
        // This temp folder becomes the context's document base, so page.jsp and nohead.jsp are
        // served from it.
        Path docBase = Files.createTempDirectory("example-jsp");
        Files.writeString(docBase.resolve("page.jsp"), "<html><head><title>JSP</title></head><body><p>1 + 1 = ${1 + 1}</p></body></html>");
        Files.writeString(docBase.resolve("nohead.jsp"), "<html><body><p>No head</p></body></html>");
        // Started before Tomcat, so it is ready by the time the eum servlet hands /eum/weblogic to
        // it.
        WebAppServletContext weblogic = new WebAppServletContext("weblogic-webapp");
        weblogic.start();
        // Writes one fixed HTML page with a head. The weblogic context's handle runs it for
        // /eum/weblogic.
        HttpServlet weblogicPage = new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("text/html");
                response.getWriter().print("<html><head><title>Weblogic</title></head><body><p>Weblogic page</p></body></html>");
            }
        };
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "localhost");
        Context context = tomcat.addContext("", docBase.toString());
        // JasperInitializer sets up the JSP engine for this context, which JspServlet needs to
        // compile the pages.
        context.addServletContainerInitializer(new JasperInitializer(), null);
        Tomcat.addServlet(context, "jsp", new JspServlet());
        // *.jsp routes page.jsp straight to the JSP servlet. The forwards from the eum servlet
        // reach it through the same mapping.
        context.addServletMappingDecoded("*.jsp", "jsp");
        Tomcat.addServlet(context, "eum", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                // /eum/weblogic goes to the weblogic context together with weblogicPage. Any other
                // path info is forwarded as a JSP.
                if (request.getPathInfo().equals("/weblogic")) {
                    weblogic.handle(request, response, weblogicPage);
                } else {
                    // The path info /page becomes /page.jsp and is rendered within the same
                    // request, so the client gets the JSP output at its /eum URL.
                    request.getRequestDispatcher(request.getPathInfo() + ".jsp").forward(request, response);
                }
            }
        });
        context.addServletMappingDecoded("/eum/*", "eum");
        tomcat.start();
        try {
            // The first page goes to the JSP servlet directly. The other three pass through the
            // eum servlet: two as JSP forwards and one as the weblogic page.
            for (String page : new String[]{"page.jsp", "eum/page", "eum/nohead", "eum/weblogic"}) {
                String url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/" + page;
                // openStream throws for an error status, so a failed page ends the loop and goes
                // straight to the finally block.
                try (InputStream in = new URL(url).openStream()) {
                    System.out.println("GET " + url + " -> " + new String(in.readAllBytes()).trim());
                }
            }
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    /**
     * An Akka HTTP server (javadsl route) on a free localhost port: /akka/hello, /akka/async (completed
     * on another thread), /akka/call (calls /akka/hello with Akka's client) and /akka/fail (500); then
     * requests to each, one with a malformed singularityheader.
     */
    static void akka() throws Exception {
        ActorSystem system = ActorSystem.create("example");
        Materializer materializer = ActorMaterializer.create(system);
        Http http = Http.get(system);
        // An empty anonymous subclass gives access to the routing directives, which are instance
        // methods.
        AllDirectives d = new AllDirectives() { };
        // A one-element array lets the route lambdas read an address that exists only after
        // binding. /akka/call reads base[0] when a request arrives, and by then it has been set
        // below.
        String[] base = new String[1];
        // /akka/async completes its future after a 50 ms delay on the delayed executor's thread,
        // not on the thread that handled the request.
        Route route = d.pathPrefix("akka", () -> d.concat(
                d.path("hello", () -> d.complete("Hello from Akka")),
                d.path("async", () -> d.completeWithFuture(CompletableFuture.supplyAsync(() -> HttpResponse.create().withEntity("Async hello"),
                        CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS)))),
                d.path("call", () -> d.completeWithFuture(http.singleRequest(HttpRequest.create(base[0] + "/akka/hello")))),
                d.path("fail", () -> d.complete(StatusCodes.INTERNAL_SERVER_ERROR))));
        // get() blocks until the server is bound, so the port read next is the real one. A bind
        // failure throws here.
        ServerBinding binding = http.bindAndHandle(route.flow(system, materializer), ConnectHttp.toHost("localhost", 0), materializer)
                .toCompletableFuture().get();
        base[0] = "http://localhost:" + binding.localAddress().getPort();
        try {
            // Each route is requested in turn. /akka/fail answers 500, which get reads from the
            // error stream instead of throwing.
            for (String path : new String[]{"hello", "async", "call", "fail"}) {
                get(base[0] + "/akka/" + path, null, null);
            }
            get(base[0] + "/akka/hello", "singularityheader", "not-a-correlation-header");
        } finally {
            // Unbinding is awaited before the actor system that runs the server and the /akka/call
            // client is terminated.
            binding.unbind().toCompletableFuture().get();
            system.terminate();
        }
    }

    /**
     * Branches on the request URI. /fail and /status/N end early. /outbound, /mongo, /downstream
     * and /slow each do their own extra work first. Every other path that gets past the early
     * exits, and each of those four, then writes a plain-text Hello line. The URIs tested are all
     * different, so at most one extra task runs per request.
     */
    static class ExampleServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // getRequestURI excludes the query string, so /downstream?outside=bt still equals
            // /downstream.
            String uri = request.getRequestURI();
            if (uri.equals("/fail")) {
                // The exception leaves doGet, and Tomcat answers with an error status that the
                // client's get prints.
                throw new IllegalStateException("Example failure");
            }
            if (uri.startsWith("/status/")) {
                // /status/ is 8 characters long, so /status/404 gives 404 and sendError(404). A
                // non-number after the slash makes parseInt throw.
                response.sendError(Integer.parseInt(uri.substring(8)));
                return;
            }
            if (uri.equals("/outbound")) {
                // getLocalPort is the port this request arrived on, so the outbound calls go back
                // to this same server.
                httpClients("http://localhost:" + request.getLocalPort());
            }
            if (uri.equals("/mongo")) {
                mongo();
            }
            // Prints the correlation headers as they were received. A header that was not sent
            // prints as null.
            if (uri.equals("/downstream")) {
                System.out.println("Downstream " + uri + "?" + request.getQueryString() + " singularityheader="
                        + request.getHeader("singularityheader") + " traceparent=" + request.getHeader("traceparent")
                        + " baggage=" + request.getHeader("baggage"));
            }
            if (uri.equals("/slow")) {
                try {
                    // Uses the same property the caller checked. The 1000L makes the millisecond
                    // product a long, so for 3 the sleep is 3000 ms.
                    Thread.sleep(Integer.getInteger("example.slowSeconds", 0) * 1000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then still writes the normal response.
                    Thread.currentThread().interrupt();
                }
            }
            response.setContentType("text/plain");
            response.getWriter().println("Hello from " + uri);
        }
    }

    /**
     * The record components are named like Xid's getters, so the generated accessors implement the
     * interface. The arrays are stored as they were passed in.
     */
    record ExampleXid(int getFormatId, byte[] getGlobalTransactionId, byte[] getBranchQualifier) implements Xid {
    }
}
