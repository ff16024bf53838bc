// Part of the Firebase Realtime Database stand-in (firebase-database, not served): turns the app's values into the
// stored form and stored values back into the app's classes, by their bean properties (getX/isX/setX) and public
// fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    /** Children are ordered as Firebase orders keys: 32-bit integer keys first, by value, then the others. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIntKey(a);
        Integer y = asIntKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private ValueMapper() {
    }

    private static Integer asIntKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** The stored form of a value: null for nothing (or an empty map or list). */
    static Object toStored(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character || value instanceof Enum) return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9.2e18 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> stored = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = toStored(entry.getValue(), now);
                if (child != null) stored.put(String.valueOf(entry.getKey()), child);
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) {
                Object child = toStored(element, now);
                if (child != null) stored.put(String.valueOf(index), child);
                index++;
            }
        } else {
            // Anything else, an array included, is stored by its bean properties. An array has
            // none, so it stores nothing and deletes the location, where Firebase throws because
            // it does not serialize arrays.
            return toStored(properties(value), now);
        }
        return stored.isEmpty() ? null : stored;
    }

    /** A bean's readable properties: public getters (getX, isX) and public fields. */
    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> properties = new HashMap<>();
        try {
            // Annotations such as @Exclude and @PropertyName are not consulted here, unlike
            // Firebase, so every public field and getter is written under its own name.
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) properties.put(field.getName(), field.get(bean));
            }
            for (Method method : bean.getClass().getMethods()) {
                String name = propertyName(method.getName(), "get", "is");
                if (name == null || method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                        || method.getDeclaringClass() == Object.class) continue;
                properties.put(name, method.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read the properties of " + bean.getClass().getName() + ": " + e);
        }
        return properties;
    }

    private static String propertyName(String methodName, String... prefixes) {
        for (String prefix : prefixes) {
            if (methodName.length() > prefix.length() && methodName.startsWith(prefix)
                    && Character.isUpperCase(methodName.charAt(prefix.length()))) {
                String rest = methodName.substring(prefix.length());
                return rest.substring(0, 1).toLowerCase(Locale.ROOT) + rest.substring(1);
            }
        }
        return null;
    }

    /** The stored value as the app reads it: maps become HashMaps, maps keyed 0..n mostly filled become Lists. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = asIntKey((String) key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max != Integer.MAX_VALUE && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toJava(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) result.put((String) entry.getKey(), toJava(entry.getValue()));
        return result;
    }

    /** The app's value of the given type, from a value as toJava gives it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T convert(Object value, Type type) {
        Class<?> raw = rawClass(type);
        if (value == null) return null;
        if (raw == Object.class) return (T) value;
        if (raw == String.class) {
            if (value instanceof String) return (T) value;
        } else if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) return (T) value;
        } else if (Number.class.isAssignableFrom(raw) || (raw.isPrimitive() && raw != char.class)) {
            if (value instanceof Number) return (T) number((Number) value, raw);
        } else if (raw.isEnum()) {
            // A name that matches no constant ends in Enum.valueOf's IllegalArgumentException
            // here, where Firebase throws a DatabaseException.
            if (value instanceof String) return (T) Enum.valueOf((Class) raw, (String) value);
        } else if (Map.class.isAssignableFrom(raw)) {
            if (value instanceof Map) {
                Type valueType = typeArgument(type, 1);
                Map<String, Object> map = raw.isInterface() ? new HashMap<>() : (Map<String, Object>) instantiate(raw);
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    map.put(entry.getKey(), convert(entry.getValue(), valueType));
                }
                return (T) map;
            }
        } else if (Collection.class.isAssignableFrom(raw)) {
            // A stored map is read into a collection by its values here, in key order; Firebase
            // expects a list for a List target and throws when it gets a map.
            Collection<?> elements = value instanceof List ? (List<?>) value
                    : value instanceof Map ? ((Map<?, ?>) value).values() : null;
            if (elements != null) {
                Type elementType = typeArgument(type, 0);
                Collection<Object> collection = raw.isInterface() ? new ArrayList<>() : (Collection<Object>) instantiate(raw);
                for (Object element : elements) collection.add(convert(element, elementType));
                return (T) collection;
            }
        } else if (value instanceof Map) {
            return (T) toBean((Map<String, Object>) value, raw);
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + raw.getName());
    }

    private static Object number(Number value, Class<?> raw) {
        // Narrowing here simply truncates, so a Long beyond the int range wraps around, while
        // Firebase throws for a value outside the 32-bit range.
        if (raw == Integer.class || raw == int.class) return value.intValue();
        if (raw == Long.class || raw == long.class) return value.longValue();
        if (raw == Double.class || raw == double.class) return value.doubleValue();
        if (raw == Float.class || raw == float.class) return value.floatValue();
        if (raw == Short.class || raw == short.class) return value.shortValue();
        if (raw == Byte.class || raw == byte.class) return value.byteValue();
        return value;
    }

    /** A new instance by its no-argument constructor, each stored property set through its setter or public field. */
    private static Object toBean(Map<String, Object> values, Class<?> type) {
        Object bean = instantiate(type);
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Method setter = null;
                for (Method method : type.getMethods()) {
                    if (method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())
                            && entry.getKey().equals(propertyName(method.getName(), "set"))) {
                        setter = method;
                        break;
                    }
                }
                if (setter != null) {
                    setter.invoke(bean, convertForSlot(entry.getValue(), setter.getGenericParameterTypes()[0], setter.getParameterTypes()[0]));
                    continue;
                }
                try {
                    Field field = type.getField(entry.getKey());
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.set(bean, convertForSlot(entry.getValue(), field.getGenericType(), field.getType()));
                    }
                } catch (NoSuchFieldException unknownProperty) {
                    // A stored property that the class does not have is left out, as Firebase does.
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to set the properties of " + type.getName() + ": " + e);
        }
        return bean;
    }

    private static Object convertForSlot(Object value, Type type, Class<?> raw) {
        Object converted = convert(value, type);
        if (converted == null && raw.isPrimitive()) return raw == boolean.class ? false : number(0, raw);
        return converted;
    }

    private static Object instantiate(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }
}
