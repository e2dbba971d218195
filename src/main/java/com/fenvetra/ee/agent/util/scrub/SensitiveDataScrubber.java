package com.fenvetra.ee.agent.util.scrub;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Masks the user info and query parameter values of a URL: "http://bob:pw@host/p?id=7&q" becomes
 * "http://****@host/p?id=****&q".
 */
@Singleton
public class SensitiveDataScrubber {

    @Inject
    public SensitiveDataScrubber() {
    }

    public String scrubURL(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        String head = query < 0 ? url : url.substring(0, query);
        return head.replaceFirst("^(\\w[\\w+.-]*://)[^/#]*@", "$1****@")
                + (query < 0 ? "" : url.substring(query).replaceAll("([?&][^=&#]*=)[^&#]*", "$1****"));
    }
}
