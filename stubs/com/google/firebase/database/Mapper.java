// In-memory stand-in for the Firebase client: converts between Java values/JavaBeans and the stored tree.
package com.google.firebase.database;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {

    /** A bean property: database name, accessors, and the generic type to read into. */
    private static final class Property {
        Method getter;
        Method setter;
        Field field;

        Type type() {
            if (setter != null) return setter.getGenericParameterTypes()[0];
            return field != null ? field.getGenericType() : getter.getGenericReturnType();
        }
    }

    private static final Map<Class<?>, Map<String, Property>> beans = new HashMap<>();

    private Mapper() {
    }

    // ---- Java -> tree ----

    /** Numbers become Long or Double, lists and arrays maps keyed "0".."n-1", beans maps; null and empty give null. */
    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        // Firebase writes an enum's name() and rejects a Character; this stub writes the
        // toString() of both.
        if (v instanceof Character || v instanceof Enum) return v.toString();
        Map<String, Object> out = new TreeMap<>(Store.KEYS);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Keys go through String.valueOf, so a map with integer keys is still written,
                // whereas Firebase rejects maps whose keys are not strings.
                put(out, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) put(out, String.valueOf(i++), o);
        } else if (v.getClass().isArray()) {
            // Arrays are written like lists here; Firebase refuses to serialize arrays and asks
            // for a List instead.
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                put(out, String.valueOf(i), java.lang.reflect.Array.get(v, i));
            }
        } else {
            for (Map.Entry<String, Property> e : properties(v.getClass()).entrySet()) {
                Property p = e.getValue();
                try {
                    if (p.getter != null) put(out, e.getKey(), p.getter.invoke(v));
                    else if (p.field != null && Modifier.isPublic(p.field.getModifiers())) put(out, e.getKey(), p.field.get(v));
                } catch (ReflectiveOperationException ex) {
                    throw new DatabaseException("Could not read property " + e.getKey(), ex);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(Map<String, Object> out, String key, Object value) {
        Object t = toTree(value);
        if (t != null) out.put(key, t);
    }

    // ---- tree -> Java ----

    private static boolean isList(Map<?, ?> m) {
        for (int i = 0; i < m.size(); i++) {
            if (!m.containsKey(String.valueOf(i))) return false;
        }
        return !m.isEmpty();
    }

    /** Leaves as stored; maps keyed exactly "0".."n-1" as List, other maps as Map. */
    static Object plain(Object t) {
        if (!(t instanceof Map)) return t;
        Map<?, ?> m = (Map<?, ?>) t;
        if (isList(m)) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < m.size(); i++) list.add(plain(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    static Object fromTree(Object t, Type type) {
        if (t == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) return toMap(t, raw, args[1]);
            if (Collection.class.isAssignableFrom(raw)) return toCollection(t, raw, args[0]);
            return fromTree(t, raw);
        }
        if (type instanceof WildcardType) return fromTree(t, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return fromTree(t, ((TypeVariable<?>) type).getBounds()[0]);
        if (!(type instanceof Class)) throw fail(t, type);
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return plain(t);
        if (c == String.class) {
            if (t instanceof String) return t;
            throw fail(t, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (t instanceof Boolean) return t;
            throw fail(t, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(t instanceof Number)) throw fail(t, c);
            Number n = (Number) t;
            // Narrows without a check, so a stored 3000000000 reads back as the int -1294967296;
            // Firebase throws when the value lies outside the 32-bit range.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            if (c == Number.class) return n;
            throw fail(t, c);
        }
        if (c.isEnum()) {
            for (Object e : c.getEnumConstants()) {
                if (((Enum<?>) e).name().equals(t)) return e;
            }
            throw fail(t, c);
        }
        if (Map.class.isAssignableFrom(c)) return toMap(t, c, Object.class);
        if (Collection.class.isAssignableFrom(c)) return toCollection(t, c, Object.class);
        if (c.isArray() || c.isInterface() || Modifier.isAbstract(c.getModifiers())) throw fail(t, c);
        return toBean(t, c);
    }

    private static DatabaseException fail(Object t, Type type) {
        return new DatabaseException("Can't convert value of type " + t.getClass().getName() + " to " + type);
    }

    @SuppressWarnings("unchecked")
    private static Object toMap(Object t, Class<?> raw, Type valueType) {
        if (!(t instanceof Map)) throw fail(t, raw);
        Map<String, Object> out = (Map<String, Object>) newContainer(raw, LinkedHashMap.class);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) t).entrySet()) {
            out.put((String) e.getKey(), fromTree(e.getValue(), valueType));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object toCollection(Object t, Class<?> raw, Type itemType) {
        if (!(t instanceof Map)) throw fail(t, raw);
        Map<?, ?> m = (Map<?, ?>) t;
        Collection<Object> out = (Collection<Object>) newContainer(raw, ArrayList.class);
        if (isList(m)) {
            for (int i = 0; i < m.size(); i++) out.add(fromTree(m.get(String.valueOf(i)), itemType));
        } else {
            for (Object v : m.values()) out.add(fromTree(v, itemType));
        }
        return out;
    }

    private static Object newContainer(Class<?> raw, Class<?> fallback) {
        Class<?> c = raw.isInterface() || Modifier.isAbstract(raw.getModifiers()) ? fallback : raw;
        if (!raw.isAssignableFrom(c)) c = raw.isAssignableFrom(TreeMap.class) ? TreeMap.class : java.util.LinkedHashSet.class;
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't create " + raw.getName(), e);
        }
    }

    private static Object toBean(Object t, Class<?> c) {
        if (!(t instanceof Map)) throw fail(t, c);
        Object bean;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            bean = k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " needs a constructor without arguments", e);
        }
        Map<String, Property> props = properties(c);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) t).entrySet()) {
            Property p = props.get(e.getKey());
            if (p == null || (p.setter == null && (p.field == null || !Modifier.isPublic(p.field.getModifiers())))) {
                // Firebase logs a warning for a key with no setter or field; here the key is
                // dropped without any notice.
                continue; // unknown key, or nothing to set it with
            }
            Type type = p.type();
            Object v = fromTree(e.getValue(), type);
            try {
                if (p.setter != null) p.setter.invoke(bean, v);
                else p.field.set(bean, v);
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set property " + e.getKey() + " of " + c.getName(), ex);
            }
        }
        return bean;
    }

    // ---- bean properties ----

    /** Database name -> property, from the app's public getX/isX getters, setX setters and public fields. */
    private static synchronized Map<String, Property> properties(Class<?> c) {
        Map<String, Property> found = beans.get(c);
        if (found != null) return found;
        Map<String, Property> byJavaName = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            Class<?> d = m.getDeclaringClass(); // skips e.g. Parcelable's getStability()
            if (Modifier.isStatic(m.getModifiers()) || d.isInterface() || d.getName().startsWith("java.")
                    || d.getName().startsWith("android.") || m.isBridge()) continue;
            String n = m.getName();
            int args = m.getParameterTypes().length;
            Class<?> ret = m.getReturnType();
            if (args == 0 && ret != void.class && n.startsWith("get") && n.length() > 3) {
                property(byJavaName, n.substring(3)).getter = m;
            } else if (args == 0 && (ret == boolean.class || ret == Boolean.class) && n.startsWith("is") && n.length() > 2) {
                property(byJavaName, n.substring(2)).getter = m;
            } else if (args == 1 && n.startsWith("set") && n.length() > 3) {
                Property p = property(byJavaName, n.substring(3));
                if (p.setter == null) p.setter = m;
            }
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                Property p = byJavaName.get(f.getName());
                if (p == null && Modifier.isPublic(mod)) {
                    p = new Property();
                    byJavaName.put(f.getName(), p);
                }
                if (p != null && p.field == null) p.field = f;
            }
        }
        found = new LinkedHashMap<>();
        for (Map.Entry<String, Property> e : byJavaName.entrySet()) {
            Property p = e.getValue();
            AnnotatedElement[] parts = {p.getter, p.setter, p.field};
            String name = e.getKey();
            boolean excluded = false;
            for (AnnotatedElement a : parts) {
                if (a == null) continue;
                excluded |= a.isAnnotationPresent(Exclude.class);
                PropertyName pn = a.getAnnotation(PropertyName.class);
                if (pn != null) name = pn.value();
            }
            if (!excluded && (p.getter != null || p.setter != null || p.field != null)) found.put(name, p);
        }
        beans.put(c, found);
        return found;
    }

    private static Property property(Map<String, Property> byJavaName, String capitalized) {
        // Lowers only the first letter, so getURL gives the name uRL; Firebase lowers the whole
        // leading run of capitals and gives url.
        String name = Character.toLowerCase(capitalized.charAt(0)) + capitalized.substring(1);
        return byJavaName.computeIfAbsent(name, k -> new Property());
    }
}
