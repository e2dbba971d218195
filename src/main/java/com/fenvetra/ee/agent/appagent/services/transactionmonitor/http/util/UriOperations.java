package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util;

/**
 * Operations on request URIs.
 */
public class UriOperations {

    private UriOperations() {
    }

    /**
     * Removes the scheme and authority from an absolute URI, as a request line sent through a proxy
     * carries it: "http://host:8080/a/b?x=1" gives "/a/b?x=1", "http://host" gives "/". A URI
     * without a scheme comes back unchanged, null stays null.
     */
    public static String parseHostnameFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        int schemeEnd = uri.indexOf("://");
        // "://" inside a path or query ("/go?to=http://x") is not a scheme
        if (schemeEnd <= 0 || uri.lastIndexOf('/', schemeEnd) >= 0 || uri.lastIndexOf('?', schemeEnd) >= 0) {
            return uri;
        }
        int authorityStart = schemeEnd + 3;
        int pathStart = uri.length();
        for (int i = authorityStart; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                pathStart = i;
                break;
            }
        }
        String rest = uri.substring(pathStart);
        return rest.startsWith("/") ? rest : "/" + rest;
    }
}
