/*
 * Copies the class files of EUMInjectedFilter and its nest members, including its anonymous
 * response wrapper, from the agent's class loader. It then defines them in a web application's
 * loader through Byte Buddy so the filter can be used there.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.proxy.tomcat;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import net.bytebuddy.dynamic.loading.ClassInjector;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class EUMTomcatAddFilter {

    private EUMTomcatAddFilter() {
    }

    // Defines the filter class and its nested classes in the loader; classes it has stay as they are.
    public static void injectFilterClass(ClassLoader webAppClassLoader) throws IOException {
        Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
        for (Class<?> type : EUMInjectedFilter.class.getNestMembers()) {
            // A class name maps to its resource path, so a.b.C becomes a/b/C.class.
            String resource = type.getName().replace('.', '/') + ".class";
            try (InputStream in = EUMInjectedFilter.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    // A missing class file aborts the whole injection before any class is defined.
                    throw new IOException("No " + resource);
                }
                classes.put(type.getName(), in.readAllBytes());
            }
        }
        new ClassInjector.UsingReflection(webAppClassLoader).injectRaw(classes);
    }
}
