package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Reads the request URI that belongs to a response object of some HTTP framework.
 */
public interface URIExtractor {

    /**
     * Returns the URI, or null when it cannot be found.
     */
    String getUri(IADLogger logger, Object response);
}
