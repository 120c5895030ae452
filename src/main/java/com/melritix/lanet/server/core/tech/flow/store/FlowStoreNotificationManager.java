/*
 * Keeps insertion-event listeners grouped by event type and hands each fired event to the
 * listeners of that type whose device serial equals the event's serial. Adding a listener creates
 * its type's copy-on-write list on first use, and removing one leaves that list, possibly empty,
 * in the map. Dispatch runs on the caller's thread, one listener after another, and a listener
 * that throws is logged without stopping the rest.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class allows to subscribe listeners receiving notifications for insertion events, grouped by event type.
 */
public class FlowStoreNotificationManager implements FlowStoreNotifier {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ConcurrentHashMap<FlowStoreInsertionEvent.Type, List<FlowStorePollListener>> pollListeners = new ConcurrentHashMap<>();

    private final SerializingExecutor loggingExecutor =
            new SerializingExecutor("FlowStoreNotificationManagerTroubleshootingLogger", new EdtExecutor());

    //notifier API
    @Override
    public void addFlowStoreInserationListener(FlowStorePollListener pollListener) {
        // Because putIfAbsent is followed by get, two threads adding the first listener of a type
        // both end up using whichever list was stored first.
        pollListeners.putIfAbsent(pollListener.getType(), new CopyOnWriteArrayList<>());
        List<FlowStorePollListener> list = pollListeners.get(pollListener.getType());
        list.add(pollListener);
    }

    @Override
    public void removeFlowStoreInserationListener(FlowStorePollListener pollListener) {
        List<FlowStorePollListener> list = pollListeners.get(pollListener.getType());
        if (list != null) {
            list.remove(pollListener);
        }
    }

    @Override
    public void fireEvent(final FlowStoreInsertionEvent event) {
        List<FlowStorePollListener> listeners = pollListeners.get(event.getType());

        if (listeners == null) {
            return;
        }

        // Iterating a copy-on-write list walks a snapshot, so listeners added or removed during
        // dispatch cannot raise ConcurrentModificationException.
        for (FlowStorePollListener pollListener : listeners) {
            try {
                // A listener whose device serial is null throws here, and the catch below logs it
                // like any other listener failure.
                if (pollListener.getDeviceSerial().equals(event.getSerial())) {
                    pollListener.flowStorePollEvent(event);
                }
            } catch (Exception e) {
                LOGGER.error("FlowStoreListener has thrown exception", e);
            }
        }
    }
}
