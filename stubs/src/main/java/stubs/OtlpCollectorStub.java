// Stands in for an OpenTelemetry (OTLP) collector: serves the OTLP gRPC TraceService on a localhost
// port and prints each span it receives (name, kind, trace id, attributes).
package stubs;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse;
import io.opentelemetry.proto.collector.trace.v1.TraceServiceGrpc;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.trace.v1.InstrumentationLibrarySpans;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.Span;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class OtlpCollectorStub extends TraceServiceGrpc.TraceServiceImplBase {

    // Usage: OtlpCollectorStub <port>; runs until killed.
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port))
                .addService(new OtlpCollectorStub()).build().start();
        System.out.println("OTLP collector stand-in listening on localhost:" + port);
        server.awaitTermination();
    }

    @Override
    public void export(ExportTraceServiceRequest request, StreamObserver<ExportTraceServiceResponse> response) {
        // Unlike an OpenTelemetry Collector, which passes received spans through its processors to
        // exporters, this stub only prints each span and keeps nothing.
        for (ResourceSpans resourceSpans : request.getResourceSpansList()) {
            for (InstrumentationLibrarySpans librarySpans : resourceSpans.getInstrumentationLibrarySpansList()) {
                for (Span span : librarySpans.getSpansList()) {
                    List<String> attributes = new ArrayList<>();
                    for (KeyValue attribute : span.getAttributesList()) {
                        attributes.add(attribute.getKey() + "=" + value(attribute.getValue()));
                    }
                    System.out.println("[otlp] span=" + span.getName() + " kind=" + span.getKind()
                            + " traceId=" + HexFormat.of().formatHex(span.getTraceId().toByteArray())
                            + " attributes=" + attributes);
                }
            }
        }
        System.out.flush();
        response.onNext(ExportTraceServiceResponse.getDefaultInstance());
        response.onCompleted();
    }

    private static String value(AnyValue value) {
        switch (value.getValueCase()) {
            case BOOL_VALUE: return String.valueOf(value.getBoolValue());
            case INT_VALUE: return String.valueOf(value.getIntValue());
            case DOUBLE_VALUE: return String.valueOf(value.getDoubleValue());
            default: return value.getStringValue();
        }
    }
}
