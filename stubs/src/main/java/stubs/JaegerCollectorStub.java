// Stands in for a Jaeger collector: serves Jaeger's gRPC CollectorService (api_v2 PostSpans) on a
// localhost port and prints each span it receives (name, kind, trace id, attributes).
package stubs;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.exporter.jaeger.proto.api_v2.Collector;
import io.opentelemetry.exporter.jaeger.proto.api_v2.CollectorServiceGrpc;
import io.opentelemetry.exporter.jaeger.proto.api_v2.Model;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class JaegerCollectorStub extends CollectorServiceGrpc.CollectorServiceImplBase {

    // Usage: JaegerCollectorStub <port>; runs until killed.
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port))
                .addService(new JaegerCollectorStub()).build().start();
        System.out.println("Jaeger collector stand-in listening on localhost:" + port);
        server.awaitTermination();
    }

    @Override
    public void postSpans(Collector.PostSpansRequest request, StreamObserver<Collector.PostSpansResponse> response) {
        Model.Batch batch = request.getBatch();
        // Unlike a real Jaeger collector, which passes received spans on to its storage, this stub
        // only prints each span and keeps nothing.
        for (Model.Span span : batch.getSpansList()) {
            String kind = "";
            List<String> attributes = new ArrayList<>();
            for (Model.KeyValue tag : span.getTagsList()) {
                if (tag.getKey().equals("span.kind")) {
                    kind = tag.getVStr();
                } else {
                    attributes.add(tag.getKey() + "=" + value(tag));
                }
            }
            System.out.println("[jaeger] service=" + batch.getProcess().getServiceName() + " span=" + span.getOperationName()
                    + " kind=" + kind + " traceId=" + HexFormat.of().formatHex(span.getTraceId().toByteArray())
                    + " attributes=" + attributes);
        }
        System.out.flush();
        response.onNext(Collector.PostSpansResponse.getDefaultInstance());
        response.onCompleted();
    }

    private static String value(Model.KeyValue tag) {
        switch (tag.getVType()) {
            case BOOL: return String.valueOf(tag.getVBool());
            case INT64: return String.valueOf(tag.getVInt64());
            case FLOAT64: return String.valueOf(tag.getVFloat64());
            default: return tag.getVStr();
        }
    }
}
