package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

/**
 * The target of an outgoing HTTP call: scheme, host, port, URI path and query.
 */
public class HTTPHost {

    private final String scheme;
    private final String host;
    private final int port;
    private final String uri;
    private final String query;

    /**
     * @param scheme "http", "https", or "" when unknown.
     * @param host the host name, or null when unknown.
     * @param port the port, or -1 when unknown.
     * @param uri the request URI; a query left on it is split off when no query is given.
     * @param query the query without '?', or null.
     */
    public HTTPHost(String scheme, String host, int port, String uri, String query) {
        if (query == null && uri != null) {
            int queryStart = uri.indexOf('?');
            if (queryStart >= 0) {
                query = uri.substring(queryStart + 1);
                uri = uri.substring(0, queryStart);
            }
        }
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.uri = uri;
        this.query = query;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * scheme://host:port/path, leaving out the parts that are unknown; never the query.
     */
    public String getUrl() {
        StringBuilder url = new StringBuilder();
        if (scheme != null && scheme.length() > 0) {
            url.append(scheme).append("://");
        }
        if (host != null) {
            url.append(host);
        }
        if (port > 0) {
            url.append(':').append(port);
        }
        if (uri != null) {
            url.append(uri);
        }
        return url.toString();
    }

    /**
     * The URL with its query, for display once scrubbed.
     */
    public String getDisplayURL() {
        if (query == null || query.length() == 0) {
            return getUrl();
        }
        return getUrl() + "?" + query;
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
