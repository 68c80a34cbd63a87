/*
 * Reflection lookups used to reach game members under any of several candidate names. findField
 * and findMethod walk a class and its superclasses for declared members, and findMethod also falls
 * back to public members. The invoke and read helpers build on these lookups, turning a missing
 * member, a failed access or an unexpected result type into null or a caller-supplied fallback.
 * asIterableOrNull lets callers treat arrays and Iterables alike.
 */
package com.obrotor.autorepairxp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small reflection helpers that try several candidate member names.
 */
final class Reflect {

    private Reflect() {
    }

    /**
     * A method that exists but returns null is reported exactly like a missing method.
     */
    static Object invokeRequiredNoArg(Object target, String... methodNames) throws ReflectiveOperationException {
        Object result = invokeOptionalNoArg(target, methodNames);
        if (result == null) {
            throw new NoSuchMethodException(Arrays.toString(methodNames) + " on " + target.getClass().getName());
        }
        return result;
    }

    /**
     * Exceptions from invocation, including those thrown inside the target method, are swallowed.
     * A null result therefore cannot tell apart a missing method, a failed call and a null return.
     */
    static Object invokeOptionalNoArg(Object target, String... methodNames) {
        if (target == null) {
            return null;
        }

        Method method = findMethod(target.getClass(), methodNames, new Class<?>[0]);
        if (method == null) {
            return null;
        }

        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    static boolean invokeBooleanNoArg(Object target, boolean fallback, String... methodNames) {
        Object value = invokeOptionalNoArg(target, methodNames);
        // Only a Boolean result is used; a missing method or any other type yields the fallback.
        return value instanceof Boolean bool ? bool : fallback;
    }

    static int invokeIntNoArg(Object target, int fallback, String... methodNames) {
        Object value = invokeOptionalNoArg(target, methodNames);
        // Any Number is narrowed with intValue, so a long or floating result is truncated; a
        // missing method or a non-numeric result yields the fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    static Integer invokeOptionalIntNoArg(Object target, String... methodNames) {
        Object value = invokeOptionalNoArg(target, methodNames);
        return value instanceof Number number ? Integer.valueOf(number.intValue()) : null;
    }

    /**
     * All field names are tried before any method. A field that holds a non-Number, or cannot be
     * read, falls through to the next candidate rather than stopping the search.
     */
    static Integer readOptionalInt(Object target, String[] fieldNames, String[] methodNames) {
        if (target == null) {
            return null;
        }

        for (String name : fieldNames) {
            Field field = findField(target.getClass(), name);
            if (field != null) {
                try {
                    Object value = field.get(target);
                    if (value instanceof Number number) {
                        return number.intValue();
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                }
            }
        }

        Method method = findMethod(target.getClass(), methodNames, new Class<?>[0]);
        if (method != null) {
            try {
                Object value = method.invoke(target);
                if (value instanceof Number number) {
                    return number.intValue();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return null;
    }

    /**
     * Follows the same lookup order as readOptionalInt, but converts the result with floatValue.
     */
    static Float readOptionalFloat(Object target, String[] fieldNames, String[] methodNames) {
        if (target == null) {
            return null;
        }

        for (String name : fieldNames) {
            Field field = findField(target.getClass(), name);
            if (field != null) {
                try {
                    Object value = field.get(target);
                    if (value instanceof Number number) {
                        return number.floatValue();
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                }
            }
        }

        Method method = findMethod(target.getClass(), methodNames, new Class<?>[0]);
        if (method != null) {
            try {
                Object value = method.invoke(target);
                if (value instanceof Number number) {
                    return number.floatValue();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return null;
    }

    static Object readOptionalField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }

        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }

        try {
            return field.get(target);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only declared fields of the class and its superclasses are searched, not interfaces. If
     * trySetAccessible fails, the problem surfaces later as an IllegalAccessException at get time,
     * which the callers catch.
     */
    static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.trySetAccessible();
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Names are in priority order: the first name found anywhere in the hierarchy wins before the
     * next name is tried. The getMethod fallback also reaches public methods inherited from
     * interfaces, such as default methods, which the superclass walk does not search.
     */
    static Method findMethod(Class<?> type, String[] names, Class<?>[] parameterTypes) {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Method method = current.getDeclaredMethod(name, parameterTypes);
                    method.trySetAccessible();
                    return method;
                } catch (NoSuchMethodException ignored) {
                    current = current.getSuperclass();
                }
            }

            try {
                return type.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * A method qualifies when its single parameter type is the argument type or a supertype of it.
     * Within one class, the first match follows getDeclaredMethods order, which the platform does
     * not specify.
     */
    static Method findCompatibleOneArgMethod(Class<?> type, String name, Class<?> argumentType) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (parameterType.isAssignableFrom(argumentType)) {
                    method.trySetAccessible();
                    return method;
                }
            }
            current = current.getSuperclass();
        }

        // The public fallback also covers methods declared on interfaces.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (parameterType.isAssignableFrom(argumentType)) {
                return method;
            }
        }
        return null;
    }

    /**
     * This throws rather than returning null, so a value the caller requires fails loudly.
     */
    static Iterable<?> asIterable(Object value) {
        Iterable<?> iterable = asIterableOrNull(value);
        if (iterable == null) {
            throw new IllegalArgumentException("Not iterable: " + value);
        }
        return iterable;
    }

    static Iterable<?> asIterableOrNull(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Iterable<?> iterable) {
            return iterable;
        }

        // Arrays are copied into a new list through Array.get, so primitive elements are boxed and
        // later changes to the array are not reflected.
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> result = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                result.add(Array.get(value, index));
            }
            return result;
        }

        return null;
    }
}
