/*
 * Builds a Jaeger gRPC span exporter from configuration and attaches it, wrapped in a batching
 * span processor, to the tracer SDK given to the constructor. setupJaegerExporter resolves each
 * setting against a default, opens a plaintext Netty channel to the Jaeger host, builds the
 * exporter on it, then registers the processor; a null config skips all of this. Each further call
 * adds another processor.
 */
package com.appdynamics.opentelemetry.exporter;

import com.appdynamics.opentelemetry.config.JaegerExporterConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import io.grpc.LoadBalancerRegistry;
import io.grpc.ManagedChannel;
import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.internal.PickFirstLoadBalancerProvider;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.opentelemetry.exporter.jaeger.JaegerGrpcSpanExporter;
import io.opentelemetry.sdk.trace.TracerSdkManagement;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

public class JaegerExporter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.appdynamics.opentelemetry.exporter");
    private static final String LOG_PREFIX = "OT Java Agent: ";

    /**
     * Defaults apply whenever the matching config value is below 1; timeout, delay and deadline
     * are in milliseconds.
     */
    public static final int DEFAULT_JAEGER_EXPORTER_PORT = 14250;
    public static final int DEFAULT_EXPORTER_MAX_BATCH_SIZE = 512;
    public static final int DEFAULT_EXPORTER_MAX_QUEUE_SIZE = 2048;
    public static final int DEFAULT_EXPORTER_TIMEOUT = 30000;
    public static final int DEFAULT_EXPORTER_DELAY = 5000;
    public static final int DEFAULT_JAEGER_SPAN_DEADLINE = 30000;

    private final TracerSdkManagement tracerSdkManagement;

    public JaegerExporter(TracerSdkManagement tracerSdkManagement){
        this.tracerSdkManagement = tracerSdkManagement;
    }

    public void setupJaegerExporter(JaegerExporterConfig jaegerExporterConfig) {
        if(jaegerExporterConfig == null) {
            logger.info(LOG_PREFIX + "Jaeger Exporter is not set in yaml file.  Skipping setup.");
            return;
        }

        // The service name is fixed here rather than read from config.
        String serviceName = "AppDynamics";
        // The host is used as given; it is not checked for null or empty here.
        String jaegerHost = jaegerExporterConfig.getHost();

        // Every setting below follows one rule: a config value of 1 or more wins, while 0 or a
        // negative value falls back to the default, e.g. a port of 0 yields 14250 and a port of
        // 6831 is kept.
        int jaegerPort = DEFAULT_JAEGER_EXPORTER_PORT;
        if(jaegerExporterConfig.getPort() >= 1) {
            jaegerPort = jaegerExporterConfig.getPort();
        }

        int maxExportBatchSize = DEFAULT_EXPORTER_MAX_BATCH_SIZE;
        if(jaegerExporterConfig.getBatchSize() >= 1) {
            maxExportBatchSize = jaegerExporterConfig.getBatchSize();
        }

        int exporterMaxQueueSize = DEFAULT_EXPORTER_MAX_QUEUE_SIZE;
        if(jaegerExporterConfig.getQueueSize() >= 1){
            exporterMaxQueueSize = jaegerExporterConfig.getQueueSize();
        }

        int exporterTimeout = DEFAULT_EXPORTER_TIMEOUT;
        if(jaegerExporterConfig.getTimeout() >= 1) {
            exporterTimeout = jaegerExporterConfig.getTimeout();
        }

        int exporterDelay = DEFAULT_EXPORTER_DELAY;
        if(jaegerExporterConfig.getScheduleDelay() >= 1) {
            exporterDelay = jaegerExporterConfig.getScheduleDelay();
        }

        // Held as a long because it is passed to the exporter builder's setDeadlineMs; the int
        // default widens.
        long deadlineMs = DEFAULT_JAEGER_SPAN_DEADLINE;
        if(jaegerExporterConfig.getDeadlineMs() >= 1) {
            deadlineMs = jaegerExporterConfig.getDeadlineMs();
        }

        JaegerGrpcSpanExporter jaegerExporter = createJaegerExporter(
                jaegerHost, serviceName, jaegerPort, deadlineMs);

       // Batching queues spans (up to the queue size) and sends them in groups of at most the
       // batch size each delay interval, on the processor's worker thread rather than the
       // caller's.
       tracerSdkManagement.addSpanProcessor(
                BatchSpanProcessor.builder(jaegerExporter)
                        .setMaxExportBatchSize(maxExportBatchSize)
                        .setMaxQueueSize(exporterMaxQueueSize)
                        .setExporterTimeoutMillis(exporterTimeout)
                        .setScheduleDelayMillis(exporterDelay)
                        .build());

        // Logs the values after defaults are applied, the place to check what a config actually
        // resolved to.
        logger.info(String.format("%s Jaeger Exporter is setup with endpoint: %s port:%d maxBatchSize:%d maxQueueSize:%d timeout:%d delay:%d deadlineMs:%d",
                LOG_PREFIX, jaegerHost, jaegerPort, maxExportBatchSize, exporterMaxQueueSize,
                exporterTimeout, exporterDelay, deadlineMs));
    }

    /**
     * The exporter sends over the channel made for it, with the deadline bounding each export
     * call.
     */
    private JaegerGrpcSpanExporter createJaegerExporter(
            String host, String serviceName, int port, long deadlineMs) {

        ManagedChannel jaegerChannel = createManagedChannel(host, port);

        return JaegerGrpcSpanExporter.builder()
                .setServiceName(serviceName)
                .setChannel(jaegerChannel)
                .setDeadlineMs(deadlineMs)
                .build();
    }

    /**
     * Registers the pick-first balancer in gRPC's process-wide default registry on every call,
     * then builds a channel with retries, DNS name resolution and plaintext transport with no TLS.
     */
    private ManagedChannel createManagedChannel(String host, int port) {
        LoadBalancerRegistry.getDefaultRegistry().register(new PickFirstLoadBalancerProvider());
        return NettyChannelBuilder.forAddress(host, port)
                .enableRetry()
                .nameResolverFactory(new DnsNameResolverProvider())
                .usePlaintext()
                .build();
    }
}
