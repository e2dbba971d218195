package com.fenvetra.ee.agent.util.scrub;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Masks what a URL may carry that must not be reported: the user info and the values of the query
 * parameters. For example "http://bob:pw@host/p?id=7&q" becomes "http://****@host/p?id=****&q".
 */
@Singleton
public class SensitiveDataScrubber {
    private static final String MASK = "****";

    @Inject
    public SensitiveDataScrubber() {
    }

    public String scrubURL(String url) {
        if (url == null) {
            return null;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        String query = null;
        int question = url.indexOf('?');
        if (question >= 0) {
            query = url.substring(question + 1);
            url = url.substring(0, question);
        }
        StringBuilder sb = new StringBuilder(scrubUserInfo(url));
        if (query != null) {
            sb.append('?').append(scrubQuery(query));
        }
        return sb.append(fragment).toString();
    }

    private static String scrubUserInfo(String url) {
        int schemeEnd = url.indexOf("://");
        int authorityStart = schemeEnd >= 0 ? schemeEnd + 3 : 0;
        int authorityEnd = url.indexOf('/', authorityStart);
        if (authorityEnd < 0) {
            authorityEnd = url.length();
        }
        int at = url.lastIndexOf('@', authorityEnd - 1);
        if (at < authorityStart || schemeEnd < 0) {
            return url;
        }
        return url.substring(0, authorityStart) + MASK + url.substring(at);
    }

    private static String scrubQuery(String query) {
        StringBuilder sb = new StringBuilder();
        String[] params = query.split("&", -1);
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            int eq = params[i].indexOf('=');
            sb.append(eq >= 0 ? params[i].substring(0, eq + 1) + MASK : params[i]);
        }
        return sb.toString();
    }
}
