package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.config.JaegerExporterConfig;
import com.appdynamics.opentelemetry.config.LoggingExporterConfig;
import com.appdynamics.opentelemetry.config.OpenTelemetryConfig;
import com.appdynamics.opentelemetry.config.OtelCollectorConfig;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsDelegatingPropagator;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsTraceContextProvider;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.appdynamics.opentelemetry.exporter.JaegerExporter;
import com.appdynamics.opentelemetry.exporter.LoggingExporter;
import com.appdynamics.opentelemetry.exporter.OtelExporter;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggage;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggageEntry;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpanAttribute;
import com.appdynamics.opentelemetry.sdk.AppdynamicsTraceContext;
import com.appdynamics.opentelemetry.util.AppdynamicsSpanThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageBuilder;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.HttpTraceContext;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.DefaultContextPropagators;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.MeterSdkProvider;
import io.opentelemetry.sdk.trace.TracerSdkManagement;
import io.opentelemetry.sdk.trace.TracerSdkProvider;

import java.util.List;
import java.util.NoSuchElementException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * represents the Appdynamics OpenTelemteryJava Agent SDK
 * Provides open telemetry functionality to the agents.
 */
@Singleton
public final class AppdynamicsOtelSDK implements OtelSdk {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.appdynamics.opentelemetry");
    private static final String LOG_PREFIX = "AppD OpenTelemetry Java Agent: ";

    public static final String TRACER_NAME = "Appdynamics";
    public static final String TRACER_VERSION = "1.0.0";
    public static final OtelBaggage EMPTY_BAGGAGE = new AppdynamicsBaggage(Baggage.empty());

    private OpenTelemetrySdk openTelemetrySdk;
    private TracerSdkManagement tracerSdkManagement;
    private Tracer tracer;
    private OtelExporter otelExporter;
    private JaegerExporter jaegerExporter;
    private LoggingExporter loggingExporter;

    @Inject
    public AppdynamicsOtelSDK(OpenTelemetryConfig openTelemetryConfig) {
        // A null config or null exporter section is tolerated: every exporter config then stays
        // null and is still passed to its setup call below.
        boolean exporterExists = openTelemetryConfig != null && openTelemetryConfig.getExporters() != null;

        JaegerExporterConfig jaegerExporterConfig = exporterExists ?
                openTelemetryConfig.getExporters().getJaegerExporterConfig() : null;
        
        OtelCollectorConfig otelCollectorConfig = exporterExists ?
                openTelemetryConfig.getExporters().getOtelCollectorConfig() : null;

        LoggingExporterConfig loggingExporterConfig = exporterExists ?
                openTelemetryConfig.getExporters().getLoggingExporterConfig() : null;
                
        this.openTelemetrySdk = buildOpenTelemetrySdk();
        // Registers this SDK as the process-wide OpenTelemetry instance, so code that reads the
        // global instance sees the same tracer provider and propagators as this class.
        OpenTelemetry.set(openTelemetrySdk);

        this.tracerSdkManagement = openTelemetrySdk.getTracerManagement();
        // The tracer management handle is shared by all three exporters, so each one attaches to
        // the same tracer provider that creates the spans.
        this.tracer = openTelemetrySdk.getTracer(TRACER_NAME, TRACER_VERSION);

        // initialize and setup tracer explorters
        this.jaegerExporter = new JaegerExporter(tracerSdkManagement);
        this.jaegerExporter.setupJaegerExporter(jaegerExporterConfig);
        this.otelExporter = new OtelExporter(tracerSdkManagement);
        this.otelExporter.setupOtelCollectorExporter(otelCollectorConfig);
        this.loggingExporter = new LoggingExporter(tracerSdkManagement);
        this.loggingExporter.setupLoggerExporter(loggingExporterConfig);
    }

    /**
     * Only the HttpTraceContext propagator is registered. Baggage is never carried by these
     * propagators, so it is extracted and injected separately with W3CBaggagePropagator.
     */
    private OpenTelemetrySdk buildOpenTelemetrySdk() {
        return OpenTelemetrySdk.builder()
                .setTracerProvider(TracerSdkProvider.builder().build())
                .setMeterProvider(MeterSdkProvider.builder().build())
                .setPropagators(DefaultContextPropagators.builder()
                        .addTextMapPropagator(HttpTraceContext.getInstance())
                        .build())
                .build();
    }

    private void logPushSpan(AppdynamicsSpan span) {
        // The guard skips building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "pushing span=" + span);
        }
    }

    private void logPopSpan(AppdynamicsSpan span) {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "popped span=" + span);
        }
    }

    /**
     * Each successful create*Span call pushes exactly one span onto the per-thread stack, and each
     * end*Span call pops the top one. Creation and ending must therefore nest on the same thread.
     */
    private void pushSpan(AppdynamicsSpan span) {
        logPushSpan(span);
        AppdynamicsSpanThreadLocal.pushSpan(span);
    }

    @Override
    public AppdynamicsSpan popSpan() {
        logger.debugParams("{} popping span...", LOG_PREFIX);
        AppdynamicsSpan span = AppdynamicsSpanThreadLocal.popSpan();
        logPopSpan(span);
        return span;
    }

    @Override
    public AppdynamicsSpan peekSpan() {
        logger.debugParams("{} peeking span...", LOG_PREFIX);
        return AppdynamicsSpanThreadLocal.peek();
    }

    @Override
    public OtelSpan createServerSpan(OtelTraceContextProvider traceContextProvider) {

        OtelPropagator otelPropagator = traceContextProvider.provideAppdynamicsPropagator();
        OtelContext otelContext = extractParentContext(otelPropagator);
        OtelBaggage otelBaggage = extractBaggage(otelContext, otelPropagator);

        // When a span is already in progress on this thread, it becomes the parent. In that case
        // the extracted remote context is used only for its baggage, not for parenting.
        AppdynamicsSpan inProcessSpan = peekSpan();
        if (inProcessSpan != null) {
            Span parentSpan = inProcessSpan.getSpan();
            Span serverSpan = setAttributes(tracer.spanBuilder(traceContextProvider.provideSpanName())
                    .setSpanKind(Span.Kind.SERVER), traceContextProvider)
                    .setParent(Context.current().with(parentSpan))
                    .startSpan();

            AppdynamicsSpan span = new AppdynamicsSpan(serverSpan);
            putBaggageInSpan(otelBaggage, span);
            pushSpan(span);
            return span;
        } else {
            // extractParentContext in this class always returns an AppdynamicsTraceContext, so
            // this cast holds.
            AppdynamicsTraceContext appdynamicsTraceContext = (AppdynamicsTraceContext) otelContext;
            // The extracted context is made current because a builder with no explicit parent uses
            // Context.current(). The scope closes before returning, which restores the previous
            // context, while the span stays open on the stack.
            try (Scope scope = appdynamicsTraceContext.makeCurrent()) {
                Span serverSpan = setAttributes(tracer.spanBuilder(traceContextProvider.provideSpanName())
                        .setSpanKind(Span.Kind.SERVER), traceContextProvider)
                        .startSpan();

                AppdynamicsSpan span = new AppdynamicsSpan(serverSpan);
                putBaggageInSpan(otelBaggage, span);
                pushSpan(span);
                return span;
            }
        }
    }

    private void putBaggageInSpan(OtelBaggage otelBaggage, AppdynamicsSpan span) {
        // Null baggage, which extractBaggage returns for an invalid context, and baggage from
        // other OtelBaggage implementations both leave the span without baggage.
        if (otelBaggage == null || !(otelBaggage instanceof AppdynamicsBaggage)) {
            return;
        }
        AppdynamicsBaggage appdynamicsBaggage = (AppdynamicsBaggage) otelBaggage;
        // Only key and value are copied; entry metadata is dropped.
        appdynamicsBaggage.forEach((k, v, m) -> span.addBaggage((new AppdynamicsBaggageEntry(k, v))));
    }

    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        // Returns null rather than EMPTY_BAGGAGE when the context is missing or of another
        // implementation.
        if (otelContext == null || !(otelContext instanceof AppdynamicsTraceContext)) {
            logger.debugParams("Baggage cannot be extracted.  OtelContext is invalid.");
            return null;
        }

        //extract baggage context
        W3CBaggagePropagator w3CBaggagePropagator = W3CBaggagePropagator.getInstance();
        Object carrier = otelPropagator.getCarrier();
        TextMapPropagator.Getter getter = new AppdynamicsDelegatingPropagator(otelPropagator);
        // Extraction starts from the parent context, so the result keeps the extracted span
        // context and adds the baggage to it.
        Context baggageContext = w3CBaggagePropagator.extract((AppdynamicsTraceContext) otelContext, carrier, getter);

        // extract baggage
        Baggage baggage = Baggage.fromContext(baggageContext);
        return new AppdynamicsBaggage(baggage);
    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        TextMapPropagator textMapPropagator = openTelemetrySdk.getPropagators().getTextMapPropagator();
        Object carrier = otelPropagator.getCarrier();
        TextMapPropagator.Getter getter = new AppdynamicsDelegatingPropagator(otelPropagator);
        // Extraction starts from the current context, so a carrier without trace headers yields
        // the current context unchanged.
        Context parentContext = textMapPropagator.extract(Context.current(), carrier, getter);
        return new AppdynamicsTraceContext(parentContext);
    }

    @Override
    public OtelSpan createClientSpan(OtelTraceContextProvider traceContextProvider) {

        // A null provider yields NoOpSpan and nothing is pushed onto the stack.
        if (traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + traceContextProvider);
            return NoOpSpan.INSTANCE;
        }

        AppdynamicsSpan parent = peekSpan();
        // With no in-progress span, setParent is skipped and the builder falls back to
        // Context.current().
        Context parentContext = parent == null ? null : Context.current().with(parent.getSpan());
        String spanName = traceContextProvider.provideSpanName();
        SpanBuilder spanBuilder = setAttributes(tracer.spanBuilder(spanName).setSpanKind(Span.Kind.CLIENT),
                traceContextProvider);
        if (parentContext != null) {
            spanBuilder.setParent(parentContext);
        }

        Span currentSpan = spanBuilder.startSpan();
        // The client span is made current so that propagateSpan and createBaggageContext, which
        // read Context.current(), inject this span's identifiers into the outgoing carrier.
        try (Scope scope = currentSpan.makeCurrent()) {
            propagateSpan(Context.current(), traceContextProvider);
            propagateBaggage(traceContextProvider);
        } catch (Exception t) {
            currentSpan.setStatus(StatusCode.ERROR, "Error during client span creation: " + t.getMessage());
        }

        AppdynamicsSpan span = new AppdynamicsSpan(currentSpan);
        pushSpan(span);
        return span;
    }

    private static SpanBuilder setAttributes(SpanBuilder spanBuilder, OtelTraceContextProvider traceContextProvider) {
        for (OtelSpanAttribute attribute : traceContextProvider.provideAppdynamicsSpanAttributes()) {
            if (attribute != null && attribute.getKey() != null && attribute.getValue() != null) {
                spanBuilder.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        return spanBuilder;
    }

    private void propagateSpan(Context context, OtelTraceContextProvider traceContextProvider) {
        TextMapPropagator textMapPropagator = openTelemetrySdk.getPropagators().getTextMapPropagator();
        OtelPropagator propagator = traceContextProvider.provideAppdynamicsPropagator();
        Object carrier = propagator.getCarrier();
        TextMapPropagator.Setter setter = new AppdynamicsDelegatingPropagator(propagator);
        textMapPropagator.inject(context, carrier, setter);
    }

    /**
     * Baggage is injected into the same carrier as the trace headers, using the W3C baggage
     * format.
     */
    private void propagateBaggage(OtelTraceContextProvider traceContextProvider) {
        List<OtelBaggageEntry> baggageEntries = traceContextProvider.provideAppdynamicsBaggages();
        Context context = createBaggageContext(baggageEntries);
        TextMapPropagator textMapPropagator = W3CBaggagePropagator.getInstance();
        OtelPropagator propagator = traceContextProvider.provideAppdynamicsPropagator();
        Object carrier = propagator.getCarrier();
        TextMapPropagator.Setter setter = new AppdynamicsDelegatingPropagator(propagator);
        textMapPropagator.inject(context, carrier, setter);
    }

    @Override
    public void endServerSpan() {
        try {
            // Pops whatever is on top of the stack, whatever kind of span it is. A
            // NoSuchElementException from the pop is treated as an empty stack and only logged.
            AppdynamicsSpan currentSpan = popSpan();
            logger.debugParams("Ending Span: {}", currentSpan);
            currentSpan.getSpan().end();
        } catch (NoSuchElementException e) {
            logger.warn(LOG_PREFIX + "Unexpected ending of an non-existing span.");
        }
    }

    @Override
    public void endClientSpan() {
        try {
            AppdynamicsSpan currentSpan = popSpan();
            currentSpan.getSpan().end();
        } catch (NoSuchElementException e) {
            logger.warn(LOG_PREFIX + "Unexpected ending of an non-existing span.");
        }
    }

    private Context createBaggageContext(List<OtelBaggageEntry> baggageEntries) {
        // A null or empty list adds no baggage and returns the current context as is.
        if (baggageEntries == null || baggageEntries.isEmpty()) {
            return Context.current();
        }

        BaggageBuilder builder = Baggage.builder();
        for (OtelBaggageEntry entry : baggageEntries) {
            // A later entry with the same key replaces an earlier one.
            builder.put(entry.getKey(), entry.getValue());
        }
        // The new baggage replaces any baggage already in the current context rather than merging
        // with it. For example, if the current context holds a=1 and the entries are b=2, only b=2
        // is injected.
        return Context.current().with(builder.build());
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
            OtelPropagator propagator,
            List<OtelSpanAttribute> attributes) {

        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes);
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
            OtelPropagator propagator,
            List<OtelSpanAttribute> attributes,
            List<OtelBaggageEntry> baggageEntries) {

        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes, baggageEntries);
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        return new AppdynamicsSpanAttribute(key, value);
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        return new AppdynamicsBaggageEntry(key, value);
    }
}
