package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective access to objects of classes the agent does not compile against. Parameter types may
 * be given as classes or class names; methods match by name and parameter type names, so classes
 * of another class loader match too. Members found (or not found) are remembered per class, and a
 * failure for a member that failed before is thrown with isCached() true.
 */
public class ReflectionUtility {

    private static final Object MISSING = new Object();
    private static final String[] NO_TYPE_NAMES = new String[0];
    private static final Object[] NO_ARGS = new Object[0];

    private static final ClassValue<ConcurrentHashMap<String, Object>> MEMBERS = new ClassValue<ConcurrentHashMap<String, Object>>() {
        @Override
        protected ConcurrentHashMap<String, Object> computeValue(Class<?> type) {
            return new ConcurrentHashMap<String, Object>();
        }
    };

    private static final ClassValue<Set<String>> FAILURES = new ClassValue<Set<String>>() {
        @Override
        protected Set<String> computeValue(Class<?> type) {
            return ConcurrentHashMap.newKeySet();
        }
    };

    private ReflectionUtility() {
    }

    public static String getClassName(Class<?> cls) {
        return cls == null ? "null" : cls.getName();
    }

    public static Object invokeMethod(Object target, String methodName) throws ReflectionException {
        return invokeMethod(target, methodName, NO_TYPE_NAMES, NO_ARGS);
    }

    public static Object invokeMethod(Object target, String methodName, Class[] paramTypes, Object[] args)
            throws ReflectionException {
        return invokeMethod(target, methodName, typeNames(paramTypes), args);
    }

    public static Object invokeMethod(Object target, String methodName, String[] paramTypeNames, Object[] args)
            throws ReflectionException {
        if (target == null) {
            throw new ReflectionException("Cannot invoke " + methodName + " on null");
        }
        Class<?> cls = target.getClass();
        String key = methodKey(methodName, paramTypeNames);
        Method method = cachedMethod(target, methodName, paramTypeNames);
        if (method == null) {
            throw failure(cls, key, "No method " + key + " in " + cls.getName(), null);
        }
        return invoke(target, method, key, args);
    }

    public static Object invokeSimpleGetter(Object target, String getterName) throws ReflectionException {
        return invokeMethod(target, getterName);
    }

    /**
     * Follows a dotted chain such as "getConnectionDescription.getServerId.getPort". Each step calls
     * the no-arg method of that name or, if there is none, reads the field of that name. Returns null
     * when a step gives null or fails.
     */
    public static Object invokeSimpleGetterRecursiveWithString(Object target, String chain) {
        Object current = target;
        for (String step : chain.split("\\.")) {
            if (current == null) {
                return null;
            }
            try {
                current = getterOrField(current, step);
            } catch (ReflectionException e) {
                return null;
            }
        }
        return current;
    }

    /**
     * Follows steps such as "getParams()" and "getParameter(http.default-host)": a no-arg method, or
     * a method taking the one String argument written between the parentheses. Returns null when a
     * step gives null.
     */
    public static Object invokeSimpleGetterRecursiveWithStringParam(Object target, String[] steps)
            throws ReflectionException {
        Object current = target;
        for (String step : steps) {
            if (current == null) {
                return null;
            }
            int open = step.indexOf('(');
            int close = step.lastIndexOf(')');
            if (open < 0 || close < open) {
                current = invokeMethod(current, step);
                continue;
            }
            String name = step.substring(0, open);
            String arg = step.substring(open + 1, close);
            if (arg.isEmpty()) {
                current = invokeMethod(current, name);
            } else {
                current = invokeMethod(current, name, new String[]{"java.lang.String"}, new Object[]{arg});
            }
        }
        return current;
    }

    /**
     * Reads a field declared in the object's own class.
     */
    public static Object getField(Object target, String fieldName) throws ReflectionException {
        return getField(target, fieldName, false);
    }

    /**
     * Reads a field of the object; with searchSuperclasses, a field declared in a superclass too.
     */
    public static Object getField(Object target, String fieldName, boolean searchSuperclasses)
            throws ReflectionException {
        if (target == null) {
            throw new ReflectionException("Cannot read field " + fieldName + " of null");
        }
        Class<?> cls = target.getClass();
        String key = "field " + fieldName + (searchSuperclasses ? " (inherited)" : "");
        Field field = cachedField(cls, fieldName, searchSuperclasses);
        if (field == null) {
            throw failure(cls, key, "No " + key + " in " + cls.getName(), null);
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException | RuntimeException e) {
            throw failure(cls, key, "Cannot read " + key + " of " + cls.getName(), e);
        }
    }

    /**
     * Finds the method of the object's class whose parameter types have the names of the given
     * signature's types (they may come from another class loader). Null when there is none.
     */
    public static Method findMethodWithSpecifiedClassLoader(String methodName, Object target, Class[] signature) {
        if (target == null) {
            return null;
        }
        return cachedMethod(target, methodName, typeNames(signature));
    }

    /**
     * True when the object is an instance of the named type, as seen by the object's class loader.
     */
    public static boolean isAssignableFrom(String className, Object obj) throws ClassNotFoundException {
        if (obj == null) {
            return false;
        }
        Class<?> type = Class.forName(className, false, obj.getClass().getClassLoader());
        return type.isAssignableFrom(obj.getClass());
    }

    public static Object newInstance(Class<?> cls) throws ReflectionException {
        return newInstance(cls, new Class[0], NO_ARGS);
    }

    public static Object newInstance(Class<?> cls, Class[] paramTypes, Object[] args) throws ReflectionException {
        String key = methodKey("<init>", typeNames(paramTypes));
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor(paramTypes);
            constructor.trySetAccessible();
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw failure(cls, key, "Constructor " + key + " of " + cls.getName() + " failed", e.getTargetException());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw failure(cls, key, "Cannot create " + cls.getName() + " with " + key, e);
        }
    }

    private static Object getterOrField(Object target, String name) throws ReflectionException {
        Method method = cachedMethod(target, name, NO_TYPE_NAMES);
        if (method != null) {
            return invoke(target, method, methodKey(name, NO_TYPE_NAMES), NO_ARGS);
        }
        return getField(target, name, true);
    }

    private static Object invoke(Object target, Method method, String key, Object[] args) throws ReflectionException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw failure(target.getClass(), key, "Method " + key + " of " + target.getClass().getName() + " failed",
                    e.getTargetException());
        } catch (IllegalAccessException | RuntimeException e) {
            throw failure(target.getClass(), key, "Cannot invoke " + key + " on " + target.getClass().getName(), e);
        }
    }

    private static ReflectionException failure(Class<?> cls, String key, String message, Throwable cause) {
        boolean seenBefore = !FAILURES.get(cls).add(key);
        return new ReflectionException(message, cause, seenBefore);
    }

    private static String[] typeNames(Class[] types) {
        if (types == null) {
            return NO_TYPE_NAMES;
        }
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return names;
    }

    private static String methodKey(String name, String[] typeNames) {
        return name + "(" + String.join(",", typeNames == null ? NO_TYPE_NAMES : typeNames) + ")";
    }

    private static Method cachedMethod(Object target, String name, String[] typeNames) {
        Class<?> cls = target.getClass();
        ConcurrentHashMap<String, Object> members = MEMBERS.get(cls);
        String key = methodKey(name, typeNames);
        Object found = members.get(key);
        if (found == null) {
            Method method = resolveMethod(target, name, typeNames == null ? NO_TYPE_NAMES : typeNames);
            found = method != null ? method : MISSING;
            members.put(key, found);
        }
        return found == MISSING ? null : (Method) found;
    }

    private static Field cachedField(Class<?> cls, String name, boolean searchSuperclasses) {
        ConcurrentHashMap<String, Object> members = MEMBERS.get(cls);
        String key = "field " + name + (searchSuperclasses ? "+" : "");
        Object found = members.get(key);
        if (found == null) {
            Field field = resolveField(cls, name, searchSuperclasses);
            found = field != null ? field : MISSING;
            members.put(key, found);
        }
        return found == MISSING ? null : (Field) found;
    }

    private static Field resolveField(Class<?> cls, String name, boolean searchSuperclasses) {
        for (Class<?> c = cls; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                Field field = c.getDeclaredField(name);
                field.trySetAccessible();
                return field;
            } catch (NoSuchFieldException | LinkageError | SecurityException e) {
                // look further up
            }
        }
        return null;
    }

    /**
     * Public methods first, then any declared in the class hierarchy. A method the agent may not
     * call (say, declared in a non-public class) is replaced by the same method of an accessible
     * supertype, such as a public interface.
     */
    private static Method resolveMethod(Object target, String name, String[] typeNames) {
        Class<?> cls = target.getClass();
        Method found = null;
        try {
            for (Method m : cls.getMethods()) {
                if (matches(m, name, typeNames)) {
                    found = m;
                    break;
                }
            }
            for (Class<?> c = cls; c != null && found == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (matches(m, name, typeNames)) {
                        found = m;
                        break;
                    }
                }
            }
        } catch (LinkageError | SecurityException e) {
            return null;
        }
        if (found == null || canCall(found, target) || found.trySetAccessible()) {
            return found;
        }
        Method accessible = findAccessibleVersion(cls, found, target);
        return accessible != null ? accessible : found;
    }

    private static Method findAccessibleVersion(Class<?> cls, Method method, Object target) {
        Deque<Class<?>> todo = new ArrayDeque<Class<?>>();
        Set<Class<?>> seen = new HashSet<Class<?>>();
        todo.add(cls);
        while (!todo.isEmpty()) {
            Class<?> c = todo.poll();
            if (!seen.add(c)) {
                continue;
            }
            try {
                Method candidate = c.getDeclaredMethod(method.getName(), method.getParameterTypes());
                if (canCall(candidate, target)) {
                    return candidate;
                }
            } catch (NoSuchMethodException | LinkageError | SecurityException e) {
                // not declared here
            }
            if (c.getSuperclass() != null) {
                todo.add(c.getSuperclass());
            }
            for (Class<?> i : c.getInterfaces()) {
                todo.add(i);
            }
        }
        return null;
    }

    private static boolean canCall(Method method, Object target) {
        try {
            return method.canAccess(Modifier.isStatic(method.getModifiers()) ? null : target);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean matches(Method method, String name, String[] typeNames) {
        if (!method.getName().equals(name) || method.getParameterCount() != typeNames.length) {
            return false;
        }
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (!types[i].getName().equals(typeNames[i])) {
                return false;
            }
        }
        return true;
    }
}
