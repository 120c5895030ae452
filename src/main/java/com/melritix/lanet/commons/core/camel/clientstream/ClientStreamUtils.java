package com.melritix.lanet.commons.core.camel.clientstream;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Helpers for client streams.
 */
public final class ClientStreamUtils {

    private ClientStreamUtils() {
    }

    /**
     * Makes a token that stands for a client stream where an object of the listener interface is
     * expected: it implements the interface and {@link StreamIdProvider}, which gives the stream
     * id, and is a {@link Collection} whose size is the stream id, which is how the services read
     * it. It is serializable, so it can be passed to a remote service in place of the listener.
     * The token carries no listener; calling a method of the interface on it throws
     * UnsupportedOperationException. Tokens of the same interface and stream id are equal.
     */
    @SuppressWarnings("unchecked")
    public static <T> T makeTypedStreamIdContainer(Class<T> type, int streamId) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (!type.isInterface()) {
            throw new IllegalArgumentException("type not an interface: " + type);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type, StreamIdProvider.class, Collection.class},
                new StreamIdHandler(type.getName(), streamId));
    }

    private static final class StreamIdHandler implements InvocationHandler, Serializable {
        private final String typeName;
        private final int streamId;

        private StreamIdHandler(String typeName, int streamId) {
            this.typeName = typeName;
            this.streamId = streamId;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getStreamId":
                case "size":
                    if (method.getParameterCount() == 0) {
                        return streamId;
                    }
                    break;
                case "equals":
                    if (method.getParameterCount() == 1) {
                        final Object other = args[0];
                        if (other == null || !Proxy.isProxyClass(other.getClass())) {
                            return false;
                        }
                        final InvocationHandler handler = Proxy.getInvocationHandler(other);
                        return handler instanceof StreamIdHandler
                                && ((StreamIdHandler) handler).streamId == streamId
                                && ((StreamIdHandler) handler).typeName.equals(typeName);
                    }
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) {
                        return 31 * typeName.hashCode() + streamId;
                    }
                    break;
                case "toString":
                    if (method.getParameterCount() == 0) {
                        return "StreamToken[" + typeName + ", streamId=" + streamId + "]";
                    }
                    break;
                default:
                    break;
            }
            throw new UnsupportedOperationException(method.getName() + " called on the stream token of " + typeName + " stream " + streamId);
        }
    }
}
