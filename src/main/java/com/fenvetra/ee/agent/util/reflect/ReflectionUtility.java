/*
 * Calls methods, reads fields and creates objects by reflection, and reports failures as
 * ReflectionException. Method and field lookups are stored per class in MEMBERS, keyed by name and
 * parameter type names. Misses are stored too, so a member that is not there is searched for only
 * once. Each failure also leaves a "!" marker under its key, and later failures of the same member
 * are flagged as cached. The getter-chain helpers build on invokeMethod and getField, passing each
 * result on as the next target.
 */
package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Reflective access to classes the agent does not compile against. Methods match by parameter type
 * names, so classes of another class loader match too. Lookups and failures are cached per class.
 */
public class ReflectionUtility {

    private static final String[] NO_TYPES = new String[0];

    /**
     * ClassValue gives each class its own map, tied to that class's lifetime. Values are wrapped
     * in Optional so a cached miss can be stored, because ConcurrentHashMap cannot hold null.
     */
    private static final ClassValue<Map<String, Optional<AccessibleObject>>> MEMBERS = new ClassValue<>() {
        @Override
        protected Map<String, Optional<AccessibleObject>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private ReflectionUtility() {
    }

    public static String getClassName(Class<?> cls) {
        return cls == null ? "null" : cls.getName();
    }

    public static Object invokeMethod(Object target, String methodName) throws ReflectionException {
        return invokeMethod(target, methodName, NO_TYPES, null);
    }

    public static Object invokeMethod(Object target, String methodName, Class[] paramTypes, Object[] args)
            throws ReflectionException {
        return invokeMethod(target, methodName, typeNames(paramTypes), args);
    }

    public static Object invokeMethod(Object target, String methodName, String[] paramTypeNames, Object[] args)
            throws ReflectionException {
        // The key joins the name and type names. For example, "getId[]" is a no-arg method and
        // "getParameter[java.lang.String]" is a one-String method.
        String key = methodName + Arrays.toString(paramTypeNames);
        // classOf throws for a null target before anything dereferences it.
        Method method = findMethod(classOf(target, key), target, methodName, paramTypeNames);
        if (method == null) {
            throw failure(target.getClass(), key, "No method " + key, null);
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // An exception thrown by the called method arrives as InvocationTargetException, and
            // failure unwraps it to the real cause.
            throw failure(target.getClass(), key, "Cannot invoke " + key, e);
        }
    }

    public static Object invokeSimpleGetter(Object target, String getterName) throws ReflectionException {
        return invokeMethod(target, getterName);
    }

    /**
     * Follows a chain such as "getConnectionDescription.getServerId": each step calls the no-arg method of
     * that name, else reads the field of that name. Null when a step gives null or fails.
     */
    public static Object invokeSimpleGetterRecursiveWithString(Object target, String chain) {
        try {
            // Once a step gives null, the remaining steps are skipped and the result is null. A
            // null starting target returns null the same way.
            for (String step : chain.split("\\.")) {
                if (target != null) {
                    // A no-arg method of that name is preferred. Otherwise the field is read,
                    // searching superclasses.
                    target = findMethod(target.getClass(), target, step, NO_TYPES) != null
                            ? invokeMethod(target, step) : getField(target, step, true);
                }
            }
            return target;
        } catch (ReflectionException e) {
            // Unlike the other helpers, this one turns failures into null instead of throwing.
            return null;
        }
    }

    /**
     * Follows steps such as "getParams()" and "getParameter(http.default-host)": a no-arg method, or one
     * taking the String between the parentheses. Null when a step gives null.
     */
    public static Object invokeSimpleGetterRecursiveWithStringParam(Object target, String[] steps)
            throws ReflectionException {
        for (String step : steps) {
            int open = step.indexOf('(');
            String name = open < 0 ? step : step.substring(0, open);
            // The argument is the text between the first '(' and the last ')'.
            // "getParameter(http.default-host)" gives the name getParameter and the argument
            // "http.default-host", while "getParams()" gives an empty argument and so a no-arg
            // call.
            String arg = open < 0 ? "" : step.substring(open + 1, step.lastIndexOf(')'));
            if (target != null) {
                target = arg.isEmpty() ? invokeMethod(target, name)
                        : invokeMethod(target, name, new String[]{"java.lang.String"}, new Object[]{arg});
            }
        }
        return target;
    }

    public static Object getField(Object target, String fieldName) throws ReflectionException {
        return getField(target, fieldName, false);
    }

    // With searchSuperclasses, a field declared in a superclass too
    public static Object getField(Object target, String fieldName, boolean searchSuperclasses)
            throws ReflectionException {
        String key = "field " + fieldName;
        Class<?> cls = classOf(target, key);
        // The flag is part of the key, so "field idtrue" and "field idfalse" are cached
        // separately.
        Field field = (Field) cached(cls, key + searchSuperclasses, () -> {
            // Without searchSuperclasses, the loop ends after the first class.
            for (Class<?> c = cls; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
                try {
                    Field f = c.getDeclaredField(fieldName);
                    // trySetAccessible returns false instead of throwing when access is denied;
                    // field.get below then fails and is reported.
                    f.trySetAccessible();
                    return f;
                } catch (NoSuchFieldException | LinkageError | SecurityException e) {
                    // look further up
                }
            }
            return null;
        });
        if (field == null) {
            throw failure(cls, key, "No " + key, null);
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException | RuntimeException e) {
            throw failure(cls, key, "Cannot read " + key, e);
        }
    }

    public static Method findMethodWithSpecifiedClassLoader(String methodName, Object target, Class[] signature) {
        // A null target gives null rather than an exception.
        return target == null ? null : findMethod(target.getClass(), target, methodName, typeNames(signature));
    }

    // As seen by the object's class loader
    public static boolean isAssignableFrom(String className, Object obj) throws ClassNotFoundException {
        // Loads className through obj's class loader without initializing it. A null obj gives
        // false before any class is loaded.
        return obj != null && Class.forName(className, false, obj.getClass().getClassLoader()).isInstance(obj);
    }

    public static Object newInstance(Class<?> cls) throws ReflectionException {
        return newInstance(cls, new Class[0], null);
    }

    public static Object newInstance(Class<?> cls, Class[] paramTypes, Object[] args) throws ReflectionException {
        try {
            // Constructors are looked up directly on each call, not through MEMBERS.
            Constructor<?> constructor = cls.getDeclaredConstructor(paramTypes);
            constructor.trySetAccessible();
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The key is built only on failure, for example "<init>[]" for the no-arg constructor.
            String key = "<init>" + Arrays.toString(typeNames(paramTypes));
            throw failure(cls, key, "Cannot call " + key, e);
        }
    }

    private static Class<?> classOf(Object target, String key) throws ReflectionException {
        if (target == null) {
            throw new ReflectionException("No target for " + key, null, false);
        }
        return target.getClass();
    }

    private static ReflectionException failure(Class<?> cls, String key, String message, Throwable cause) {
        if (cause instanceof InvocationTargetException) {
            cause = cause.getCause();
        }
        // failures share the member cache under a "!" key
        boolean seenBefore = MEMBERS.get(cls).putIfAbsent("!" + key, Optional.empty()) != null;
        return new ReflectionException(message + " of " + cls.getName(), cause, seenBefore);
    }

    private static AccessibleObject cached(Class<?> cls, String key, Supplier<AccessibleObject> lookup) {
        // computeIfAbsent runs the lookup at most once per key and class, and stores
        // Optional.empty() when nothing is found.
        return MEMBERS.get(cls).computeIfAbsent(key, k -> Optional.ofNullable(lookup.get())).orElse(null);
    }

    private static String[] typeNames(Class[] types) {
        // A null array counts as no parameters.
        return types == null ? NO_TYPES : Arrays.stream(types).map(Class::getName).toArray(String[]::new);
    }

    /**
     * Searches the class, its superclasses and interfaces for the first such method the agent may call
     * (a public method of a non-public class is reached through its public interface).
     */
    private static Method findMethod(Class<?> cls, Object target, String name, String[] typeNames) {
        // The result is cached under the class the search started from, not the class that
        // declares the method.
        return (Method) cached(cls, name + Arrays.toString(typeNames), () -> {
            Method found = null;
            // Breadth-first search over the class, then its superclasses and interfaces in the
            // order they are reached.
            for (ArrayDeque<Class<?>> todo = new ArrayDeque<>(List.of(cls)); !todo.isEmpty(); ) {
                Class<?> c = todo.poll();
                try {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getName().equals(name) && Arrays.equals(typeNames(m.getParameterTypes()), typeNames)) {
                            // canAccess needs null for a static method and the instance otherwise.
                            // If access is neither granted nor forced, the search continues and
                            // keeps the first match as a fallback.
                            if (m.canAccess(Modifier.isStatic(m.getModifiers()) ? null : target) || m.trySetAccessible()) {
                                return m;
                            }
                            found = found == null ? m : found;
                        }
                    }
                } catch (LinkageError | RuntimeException e) {
                    // skip this type
                }
                if (c.getSuperclass() != null) {
                    todo.add(c.getSuperclass());
                }
                todo.addAll(List.of(c.getInterfaces()));
            }
            // When no matching method is accessible, the first inaccessible match is returned;
            // invoking it then goes through failure in invokeMethod.
            return found;
        });
    }
}
