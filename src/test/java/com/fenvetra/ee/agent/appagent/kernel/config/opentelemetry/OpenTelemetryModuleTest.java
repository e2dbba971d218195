/*
 * Tests that the OpenTelemetry module loads a tracing SDK from a YAML file found by the config
 * file locator, and that spans made through that SDK link up. The first test writes a config and
 * builds a server span from incoming request headers through the servlet propagator. It then
 * builds a client span that writes trace and baggage headers into an outgoing HTTP request, and
 * checks the SDK's span stack as each span ends. The second test checks which of two config
 * directories wins, what the config manager parses from the chosen file, and what happens when no
 * file exists.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.appdynamics.opentelemetry.AppdynamicsOtelSDK;
import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.config.ExportersConfig;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpUriRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.trace.ReadableSpan;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class OpenTelemetryModuleTest {
    /**
     * A fixed 32-hex-digit trace ID placed in the incoming traceparent header. The asserts compare
     * both spans against it to show that the server span continues the incoming trace and the
     * client span passes that trace on, instead of either one starting a new trace.
     */
    private static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";

    /** An incoming request as the servlet propagator sees it: only getHeader. */
    public static class Request {
        private final Map<String, String> headers;

        Request(Map<String, String> headers) {
            this.headers = headers;
        }

        /**
         * The servlet propagator only calls this; a header that was not given yields null from the
         * map.
         */
        public String getHeader(String name) {
            return headers.get(name);
        }
    }

    @Test
    void serverSpanContinuesIncomingTraceAndClientSpanPropagatesIt(@TempDir Path conf) throws Exception {
        // A config with only the logging exporter is enough for loadOtelSdk to return the full SDK
        // class, which the next assert checks.
        Files.writeString(conf.resolve("opentelemetry.yml"), "exporters:\n  logging: {}\n");
        // A null runtime directory leaves the conf directory as the only place the locator looks
        // for opentelemetry.yml.
        OtelSdk sdk = new OpenTelemetryModule().loadOtelSdk(new ConfigFileLocator(null, conf.toString()));
        assertInstanceOf(AppdynamicsOtelSDK.class, sdk);

        // The traceparent value follows the W3C Trace Context layout: version 00, trace ID, parent
        // span ID, flags 01. The baggage header carries one key=value entry, which the server span
        // must expose as its first baggage item.
        Request request = new Request(Map.of("traceparent", "00-" + TRACE_ID + "-00f067aa0ba902b7-01",
                "baggage", "user=alice"));
        // The trace context provider bundles the span name, the propagator that reads the incoming
        // request, and the start attributes. Creating the server span extracts the parent context
        // from the request headers through that propagator.
        AppdynamicsSpan server = (AppdynamicsSpan) sdk.createServerSpan(
                sdk.createOtelTraceContextProvider("GET /orders", new HttpServletRequestPropagator(request),
                        List.of(sdk.createOtelSpanAttribute("http.method", "GET"))));
        assertEquals(TRACE_ID, server.getSpan().getSpanContext().getTraceIdAsHexString());
        assertEquals("GET", attribute(server, "http.method"));
        assertEquals("user", server.getBaggage().get(0).getKey());
        assertEquals("alice", server.getBaggage().get(0).getValue());

        HttpGet get = new HttpGet("http://localhost:8080/inventory");
        // The server span's baggage is passed into the client provider, which is how the baggage
        // header reaches the outgoing request checked below.
        AppdynamicsSpan client = (AppdynamicsSpan) sdk.createClientSpan(sdk.createOtelTraceContextProvider("GET /inventory",
                new HttpUriRequestPropagator(get),
                List.of(sdk.createOtelSpanAttribute("http.url", get.getURI().toString())), server.getBaggage()));
        // Creating a span pushes it onto the SDK's span stack; peekSpan shows the top without
        // removing it, so the client span now sits above the server span.
        assertSame(client, sdk.peekSpan());
        // The injected traceparent keeps the incoming trace ID but puts the client span's own ID
        // in the parent slot, so a downstream service sees the client span as its parent.
        assertEquals("00-" + TRACE_ID + "-" + client.getSpan().getSpanContext().getSpanIdAsHexString() + "-01",
                get.getFirstHeader("traceparent").getValue());
        // Reading the header back through a new propagator over the same request shows that get
        // returns exactly what injection wrote.
        assertEquals(get.getFirstHeader("traceparent").getValue(), new HttpUriRequestPropagator(get).get(get, "traceparent"));
        assertEquals("http://localhost:8080/inventory", attribute(client, "http.url"));
        assertEquals("user=alice", get.getFirstHeader("baggage").getValue());

        // Spans end in the reverse order of creation: ending the client span leaves the server
        // span on top, and ending that empties the stack.
        sdk.endClientSpan();
        assertSame(server, sdk.peekSpan());
        sdk.endServerSpan();
        assertNull(sdk.peekSpan());
        // An end with nothing on the stack only logs a warning.
        assertDoesNotThrow(sdk::endServerSpan);
    }

    /**
     * Casts to ReadableSpan to read the recorded span data; returns null when the span has no
     * string attribute under that key.
     */
    private static String attribute(AppdynamicsSpan span, String key) {
        return ((ReadableSpan) span.getSpan()).toSpanData().getAttributes().get(AttributeKey.stringKey(key));
    }

    @Test
    void yamlSectionsRuntimeConfWinsAndMissingFileGivesSdkWithoutExporters(@TempDir Path runtime, @TempDir Path conf)
            throws Exception {
        // Both directories hold a config with a different exporter, so the parsed content shows
        // which file was chosen.
        Files.writeString(conf.resolve("opentelemetry.yml"), "exporters:\n  logging: {}\n");
        Files.writeString(runtime.resolve("opentelemetry.yml"),
                "exporters:\n  jaeger: {host: localhost, port: 14250, scheduleDelay: 500}\n");

        ConfigFileLocator locator = new ConfigFileLocator(runtime.toString(), conf.toString());
        File chosen = locator.getOpenTelemetryConfigFileToUse();
        // The runtime directory is preferred while it contains opentelemetry.yml.
        assertEquals(runtime.resolve("opentelemetry.yml").toFile(), chosen);
        ExportersConfig exporters = new OpenTelemetryConfigManager(chosen.getPath()).readOpenTelemetryConfig().getExporters();
        assertEquals("localhost", exporters.getJaegerExporterConfig().getHost());
        assertEquals(14250, exporters.getJaegerExporterConfig().getPort());
        assertEquals(500, exporters.getJaegerExporterConfig().getScheduleDelay());
        // Exporter sections absent from the YAML stay null rather than being filled with default
        // objects.
        assertNull(exporters.getOtelCollectorConfig());
        assertNull(exporters.getLoggingExporterConfig());

        // After the runtime file is deleted, the same locator falls back to the conf directory, so
        // the choice is re-evaluated on each call.
        Files.delete(runtime.resolve("opentelemetry.yml"));
        assertEquals(conf.resolve("opentelemetry.yml").toFile(), locator.getOpenTelemetryConfigFileToUse());

        OpenTelemetryModule module = new OpenTelemetryModule();
        assertSame(NoopOtelSDK.INSTANCE, module.loadNoopOtelSdk());
        // A path to a file that does not exist gives a null config rather than an exception.
        assertNull(new OpenTelemetryConfigManager(runtime.resolve("none.yml").toString()).readOpenTelemetryConfig());
        // The runtime directory now has no config file, yet loadOtelSdk still returns the full SDK
        // class rather than the no-op instance.
        assertInstanceOf(AppdynamicsOtelSDK.class, module.loadOtelSdk(new ConfigFileLocator(null, runtime.toString())));
    }
}
