/*
 * Buffers the whole response written through getWriter. For HTML, it then writes the page to the
 * real writer through JspWriterInjector so the EUM header and footer are inserted. Responses that
 * are not HTTP, and calls where the agent's EUM delegate says no header is due, pass through
 * untouched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper.JspWriterInjector;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Injects the EUM header and footer into HTML responses; defined in the web application's class loader.
 */
public class EUMInjectedFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (!(response instanceof HttpServletResponse) || !AgentDelegate.getEndUserMonitoringDelegate().doInjectHeader()) {
            chain.doFilter(request, response);
            return;
        }
        CharArrayWriter page = new CharArrayWriter();
        PrintWriter pageWriter = new PrintWriter(page);
        // Everything downstream writes into the in-memory page instead of to the client.
        chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            @Override
            public PrintWriter getWriter() {
                return pageWriter;
            }

            @Override
            public void setContentLength(int length) {
                // the page grows by the header and footer
            }
        });
        // Flushing the PrintWriter moves its pending characters into the page before the page is
        // read.
        pageWriter.flush();
        String contentType = response.getContentType();
        // A missing content type counts as not HTML. The check ignores case, so "TEXT/HTML;
        // charset=UTF-8" qualifies.
        if (contentType == null || !contentType.toLowerCase().startsWith("text/html")) {
            response.getWriter().write(page.toCharArray());
            return;
        }
        try {
            // The filter itself is passed as the invoked object. A reflection failure is rethrown
            // to the container as an IOException.
            JspWriterInjector.write(response.getWriter(), page.toString(), this);
        } catch (ReflectionException e) {
            throw new IOException("Cannot write the page", e);
        }
    }

    @Override
    public void destroy() {
    }
}
