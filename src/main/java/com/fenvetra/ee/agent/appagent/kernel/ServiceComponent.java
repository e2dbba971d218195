package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;

import javax.inject.Inject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's object graph, written by hand: one instance per type. A type that is not bound is
 * built through its {@code @Inject} constructor (else its no-argument one), its parameters resolved
 * the same way. Interfaces, and classes built by a checked-in {@code *_Factory}, are bound by the start.
 */
public class ServiceComponent {

    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

    public <T> T bind(Class<T> type, T instance) {
        instances.put(type, instance);
        return instance;
    }

    public synchronized <T> T get(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            instance = create(type);
            instances.put(type, instance);
        }
        return type.cast(instance);
    }

    private Object create(Class<?> type) {
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)
                    || (chosen == null && constructor.getParameterCount() == 0)) {
                chosen = constructor;
            }
        }
        if (chosen == null) {
            throw new IllegalStateException("No binding and no @Inject constructor for " + type.getName());
        }
        Class<?>[] parameterTypes = chosen.getParameterTypes();
        Object[] args = new Object[parameterTypes.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = get(parameterTypes[i]);
        }
        try {
            chosen.setAccessible(true);
            return chosen.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
    }

    public OpenTelemetryModule getOpenTelemetryModule() {
        return get(OpenTelemetryModule.class);
    }
}
