/*
 * Shared helpers for the JMS remoting classes. One is the request queue name pattern, filled with
 * a provider name. The other turns a Method into a string of its name plus descriptor, which
 * serves as the lookup key for methods.
 */
package com.melritix.commons.distributed.remoting.jms;

import java.lang.reflect.Method;

final class JmsRemotingUtils {

    /**
     * The %s is replaced by the service provider name. For example, provider "billing" gives the
     * queue "sdf.rpc.request.billing".
     */
    static final String REQUEST_QUEUE_NAME_PATTERN = "sdf.rpc.request.%s";

    private JmsRemotingUtils() {
    }

    /**
     * Parameter types and the return type are both encoded, so overloads get distinct keys. For
     * example, int add(int, long[]) becomes "add(I[J)I".
     */
    static String encodeMethodDescriptor(final Method method) {
        if (method == null) {
            throw new IllegalArgumentException("method is null");
        }

        final StringBuilder buf = new StringBuilder();
        buf.append(method.getName()).append("(");
        for (final Class<?> parameterType : method.getParameterTypes()) {
            encodeTypeAsString(parameterType, buf);
        }
        buf.append(")");
        encodeTypeAsString(method.getReturnType(), buf);
        return buf.toString();
    }

    /**
     * Encodes the specified type as a JVM class descriptor string.  The resulting string is appended to the
     * specified buffer.
     *
     * @param type the type to encode
     * @param buf  the buffer in which to append the encoded type
     */
    private static void encodeTypeAsString(final Class<?> type, final StringBuilder buf) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (buf == null) {
            throw new IllegalArgumentException("buf is null");
        }

        // Arrays recurse once per dimension, so String[][] becomes "[[Ljava.lang.String;".
        if (type.isArray()) {
            buf.append('[');
            encodeTypeAsString(type.getComponentType(), buf);
        } else if (type.equals(void.class)) {
            buf.append('V');
        } else if (type.equals(byte.class)) {
            buf.append('B');
        } else if (type.equals(char.class)) {
            buf.append('C');
        } else if (type.equals(double.class)) {
            buf.append('D');
        } else if (type.equals(float.class)) {
            buf.append('F');
        } else if (type.equals(int.class)) {
            buf.append('I');
        } else if (type.equals(long.class)) {
            buf.append('J');
        } else if (type.equals(short.class)) {
            buf.append('S');
        } else if (type.equals(boolean.class)) {
            buf.append('Z');
        } else {
            // Object types, including boxed primitives, use the dotted name from getName, so a
            // nested class appears as Outer$Inner.
            buf.append('L').append(type.getName()).append(';');
        }
    }
}
