package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import java.net.URI;

/**
 * Builds an {@link HTTPHost} from a {@link URI}.
 */
public class HttpHostUtil {

    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;

    private HttpHostUtil() {
    }

    /**
     * A URI without a port gets 80 for http and 443 for https. Returns null for a null URI.
     */
    public static HTTPHost httpHostConstructor(URI uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme() != null ? uri.getScheme() : "";
        int port = uri.getPort();
        if (port == -1) {
            if ("http".equalsIgnoreCase(scheme)) {
                port = DEFAULT_HTTP_PORT;
            } else if ("https".equalsIgnoreCase(scheme)) {
                port = DEFAULT_HTTPS_PORT;
            }
        }
        String path = uri.getRawPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        return new HTTPHost(scheme, uri.getHost(), port, path, uri.getRawQuery());
    }
}
