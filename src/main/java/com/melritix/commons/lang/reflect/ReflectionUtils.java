/*
 * Finds a method declared on the class itself, not an inherited one, by name and parameter types.
 * A checked NoSuchMethodException is turned into an unchecked RuntimeException that keeps it as
 * the cause. The accessible variant reuses that lookup and then lifts Java language access checks
 * on the returned Method.
 */
package com.melritix.commons.lang.reflect;

import com.melritix.commons.util.ValidationUtils;

import java.lang.reflect.Method;

public final class ReflectionUtils
{
    private ReflectionUtils() {
        // do nothing
    }

    public static Method getDeclaredMethod(Class<?> clazz, String methodName,
        Class<?>... paramTypes)
        throws RuntimeException
    {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(methodName);

        try {
            return clazz.getDeclaredMethod(methodName, paramTypes);
        } catch (NoSuchMethodException nsme) {
            throw new RuntimeException("method lookup failed", nsme);
        }
    }

    public static Method getAccessibleDeclaredMethod(Class<?> clazz, String methodName,
        Class<?>... paramTypes)
        throws RuntimeException
    {
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(methodName);

        Method method = getDeclaredMethod(clazz, methodName, paramTypes);
        // This affects only this Method object, so later invoke calls on it can reach private
        // methods.
        method.setAccessible(true);
        return method;
    }
}
