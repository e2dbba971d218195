/*
 * Connects the tracer SDK to an OTLP collector over gRPC: opens a plaintext Netty channel to the
 * configured endpoint and port, wraps an OTLP exporter on that channel in a batching span
 * processor, and adds the processor to the SDK. A null config skips setup entirely.
 */
package com.appdynamics.opentelemetry.exporter;

import com.appdynamics.opentelemetry.config.OtelCollectorConfig;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import io.grpc.LoadBalancerRegistry;
import io.grpc.ManagedChannel;
import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.internal.PickFirstLoadBalancerProvider;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.opentelemetry.exporter.otlp.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.TracerSdkManagement;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

public class OtelExporter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.appdynamics.opentelemetry.exporter");
    private static final String LOG_PREFIX = "OT Java Agent: ";
    private final TracerSdkManagement tracerSdkManagement;

    public OtelExporter(TracerSdkManagement tracerSdkManagement){
        this.tracerSdkManagement = tracerSdkManagement;
    }

    @VisibleForTesting
    public void setupOtelCollectorExporter(OtelCollectorConfig otelCollectorConfig){
        if(otelCollectorConfig == null) {
            logger.info(LOG_PREFIX + "Otel Collector Exporter is not set in yaml file.  Skipping setup.");
            return;
        }

        String otelCollectorHost = otelCollectorConfig.getEndpoint();
        // The port is used as read with no default; unlike the Jaeger setup, a value of 0 is not
        // replaced.
        int otelCollectorPort = otelCollectorConfig.getPort();

        // Registers pick-first in the process-wide default load-balancer registry on each call
        // before building the channel, which uses DNS resolution, retries and plaintext transport.
        LoadBalancerRegistry.getDefaultRegistry().register(new PickFirstLoadBalancerProvider());
        ManagedChannel managedChannel = NettyChannelBuilder.forAddress(otelCollectorHost, otelCollectorPort)
                .enableRetry()
                .nameResolverFactory(new DnsNameResolverProvider())
                .usePlaintext()
                .build();

        // Each export request carries the fixed header set here; the batch processor keeps its
        // builder defaults for batch size, queue size, timeout and delay.
        SpanProcessor spanProcessor = BatchSpanProcessor.builder(
                OtlpGrpcSpanExporter.builder()
                        .addHeader("x-appd-token", "token")
                        .setChannel(managedChannel)
                        .build()).build();

        tracerSdkManagement.addSpanProcessor(spanProcessor);

        logger.info(LOG_PREFIX + "Otel Collector Exporter is setup with host: " + otelCollectorHost + " port: " + otelCollectorPort);
    }
}
