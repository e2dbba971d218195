package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import java.io.IOException;

/**
 * Servlet filter that injects the end-user monitoring header and footer into HTML responses.
 * Its class is defined in the web application's class loader, so it may use only the servlet API.
 */
public class EUMInjectedFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        throw new UnsupportedOperationException("End-user monitoring: JSP header and footer injection, the EUM filter, Weblogic filter registration");
    }

    @Override
    public void destroy() {
    }
}
