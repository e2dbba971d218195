// Stands in for Weblogic's servlet context (weblogic.servlet.internal.WebAppServletContext), which cannot
// be had here: a web application's own class loader, filters registered by class name, and requests
// run through those filters to a servlet.
package weblogic.servlet.internal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebAppServletContext {

    private final ClassLoader servletClassLoader;
    private final Map<String, String> filterClassNames = new LinkedHashMap<>();
    private final Map<String, Filter> filters = new LinkedHashMap<>();

    public WebAppServletContext(String name) {
        servletClassLoader = new URLClassLoader(name, new URL[0], WebAppServletContext.class.getClassLoader());
    }

    public ClassLoader getServletClassLoader() {
        return servletClassLoader;
    }

    /** Starts the web application. */
    public void start() {
        System.out.println("Weblogic stand-in " + servletClassLoader.getName() + " started");
    }

    public void registerFilter(String filterName, String filterClassName, String[] urlPatterns, String[] servletNames,
                               Map initParams) {
        filterClassNames.put(filterName, filterClassName);
        System.out.println("Weblogic stand-in: registered filter " + filterName + " = " + filterClassName
                + " for " + Arrays.toString(urlPatterns));
    }

    /** Runs the request through the registered filters (created on first use from the servlet class loader), then the servlet. */
    public synchronized void handle(ServletRequest request, ServletResponse response, Servlet servlet)
            throws IOException, ServletException {
        for (Map.Entry<String, String> entry : filterClassNames.entrySet()) {
            if (!filters.containsKey(entry.getKey())) {
                try {
                    Class<?> type = servletClassLoader.loadClass(entry.getValue());
                    System.out.println("Weblogic stand-in: filter class " + type.getName() + " loaded by "
                            + type.getClassLoader().getName());
                    Filter filter = (Filter) type.getDeclaredConstructor().newInstance();
                    filter.init(null);
                    filters.put(entry.getKey(), filter);
                } catch (ReflectiveOperationException e) {
                    throw new ServletException("Cannot create filter " + entry.getKey(), e);
                }
            }
        }
        Iterator<Filter> next = filters.values().iterator();
        new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
                if (next.hasNext()) {
                    next.next().doFilter(req, res, this);
                } else {
                    servlet.service(req, res);
                }
            }
        }.doFilter(request, response);
    }
}
