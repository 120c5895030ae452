/*
 * Binds listener objects to stream ids on a ClientStreamReceiver. Each listener is wrapped in a
 * Camel BeanProcessor and registered with the receiver, which assigns the stream id. The listener
 * is then paired with a token that ClientStreamUtils builds from the interface type and that id.
 * The map holds at most one ListenerStream per listener. ListenerStream.remove undoes both steps:
 * it drops the map entry and unregisters the processor from the receiver.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.camel.CamelContext;
import org.apache.camel.Processor;
import org.apache.camel.component.bean.BeanProcessor;

// ConcurrentMap listener to stream info

public class ClientStreamListenerList<T> {
    private final ClientStreamReceiver receiver;
    private final CamelContext context;
    private final Class<? super T> type;
    private final ConcurrentMap<T, ListenerStream> listenerStreamMap = new ConcurrentHashMap<>();

    /**
     * Handle returned to callers; it holds the back reference needed to unregister itself.
     */
    public static class ListenerStream<T> {
        private final ClientStreamListenerList<T> list;
        private final int streamId;
        private final T token;

        private ListenerStream(ClientStreamListenerList<T> list, int streamId, T token) {
            this.list = list;
            this.streamId = streamId;
            this.token = token;
        }

        public int getStreamId() {
            return streamId;
        }

        public T getStreamToken() {
            return token;
        }

        /**
         * The map is keyed by listener, so the handle is found by scanning values. ListenerStream
         * does not override equals, so the match is by identity.
         */
        public void remove() {
            Iterator<ListenerStream> iter = list.listenerStreamMap.values().iterator();

            while (iter.hasNext()) {
                if (iter.next().equals(this)) {
                    iter.remove();
                    break;
                }
            }

            // Runs even when no map entry matched, so calling remove twice only repeats a map
            // removal that has no effect.
            list.receiver.removeStreamProcessor(streamId);
        }
    }

    public ClientStreamListenerList(ClientStreamReceiver receiver, CamelContext context, Class<? super T> type) {
        if (receiver == null) {
            throw new IllegalArgumentException("receiver is null");
        } else if (context == null) {
            throw new IllegalArgumentException("context is null");
        } else if (type == null) {
            throw new IllegalArgumentException("type is null");
        } else if (!type.isInterface()) {
            throw new IllegalArgumentException("type not an interface: " + type);
        }

        this.receiver = receiver;
        this.context = context;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public ListenerStream createListenerStream(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        Processor processor = new BeanProcessor(listener, context);
        // The processor is registered before the duplicate check. A second registration of the
        // same listener therefore briefly has its own stream id, which the next branch removes
        // before returning null.
        int streamId = receiver.addStreamProcessor(processor);
        ListenerStream<T> sl = new ListenerStream<>(this, streamId, (T) ClientStreamUtils.makeTypedStreamIdContainer(type, streamId));
        // putIfAbsent makes the check-and-insert atomic, so two threads adding the same listener
        // get one handle and one null.
        if (listenerStreamMap.putIfAbsent(listener, sl) != null) {
            receiver.removeStreamProcessor(streamId);
            return null;
        }
        return sl;
    }

    public ListenerStream getListenerStream(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Returns null when the listener was never registered or its stream has been removed.
        return listenerStreamMap.get(listener); // XXX check listener type
    }
}
