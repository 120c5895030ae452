/*
 * Places client MIB viewer listeners behind recipient-list proxies, so the real controller sees
 * one proxy listener per key rather than each client's listener. Device registrations are keyed by
 * client stream and router, and stats polling by device serial and instance. For both, the first
 * request for a key creates the list, its proxy and the controller call. Later requests only add a
 * stream, and the controller is told to stop once a list's last stream leaves. Each key map and
 * its matching proxy map must be changed together so the proxy passed when stopping is the one
 * given when starting.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.service.MibViewerClientListener;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.HashMap;
import java.util.Map;

/**
 * Proxy controlling MIB Viewer Controller so methods will be invoked on the correct node
 */
public class SSPMibViewerController implements MibViewerControllerService {

    private final ClientStreamSender sender;
    private final MibViewerControllerService controller;

    // Keep track of what client and router is listening to what recipient list and proxy
    private final Map<Pair<ClientStreamId, RouterIdentifier>, ClientStreamSender.RecipientList> deviceListeners;
    /**
     * Holds the proxy handed to the controller for each device list, so unregistering and
     * requestHierarchy pass the controller that same object.
     */
    private final Map<ClientStreamSender.RecipientList, MibViewerClientListener> deviceProxyListeners;

    /**
     * Keyed without the client stream, so every client polling the same serial and instance shares
     * one list and one controller poll.
     */
    private final Map<Pair<DeviceSerial, InstanceIdentifier>, ClientStreamSender.RecipientList> pollListeners;
    private final Map<ClientStreamSender.RecipientList, MibViewerClientListener> pollProxyListeners;

    public SSPMibViewerController(MibViewerControllerService controller, ClientStreamSender sender) {

        if (controller == null) {
            throw new IllegalArgumentException("controller is null");
        }
        if (sender == null) {
            throw new IllegalArgumentException("sender is null");
        }

        this.controller = controller;
        this.sender = sender;

        deviceListeners = new HashMap<>();
        deviceProxyListeners = new HashMap<>();

        pollListeners = new HashMap<>();
        pollProxyListeners = new HashMap<>();
    }

    @Override
    public void shutdown() {
        controller.shutdown();
    }

    @Override
    public void registerForDevice(final RouterIdentifier routerIdentifier, final MibViewerClientListener listener) throws NodeUnavailableException {

        final ClientStreamId streamId = sender.getClientStreamId(listener);
        // The key includes the client's stream, so each client gets its own list and proxy per
        // router, and the controller gets one registration per client and router.
        final Pair<ClientStreamId, RouterIdentifier> id = new ImmutablePair<>(streamId, routerIdentifier);

        ClientStreamSender.RecipientList listeners = deviceListeners.get(id);
        if (listeners == null) {
            listeners = sender.createRecipientList();
            deviceListeners.put(id, listeners);
            listeners.addRecipient(streamId);

            final MibViewerClientListener proxyListener = listeners.getBeanInvocationSender(MibViewerClientListener.class);
            deviceProxyListeners.put(listeners, proxyListener);
            controller.registerForDevice(routerIdentifier, proxyListener);
        } else {
            listeners.addRecipient(streamId);
        }
    }

    @Override
    public void unregisterForDevice(final RouterIdentifier routerIdentifier, final MibViewerClientListener listener) throws NodeUnavailableException {

        final ClientStreamId streamId = sender.getClientStreamId(listener);
        final Pair<ClientStreamId, RouterIdentifier> id = new ImmutablePair<>(streamId, routerIdentifier);

        final ClientStreamSender.RecipientList listeners = deviceListeners.get(id);
        if (listeners != null) {
            listeners.removeRecipient(streamId);

            // The controller is unregistered only after this key's last stream is removed; if the
            // stream was not in the list, its size stays above zero.
            if (listeners.size() == 0) {
                final MibViewerClientListener proxyListener = deviceProxyListeners.remove(listeners);
                controller.unregisterForDevice(routerIdentifier, proxyListener);
                deviceListeners.remove(id);
            }
        }
    }

    @Override
    public void requestHierarchy(final RouterIdentifier routerIdentifier, final MibViewerClientListener listener) throws NodeUnavailableException {

        final ClientStreamId streamId = sender.getClientStreamId(listener);
        final Pair<ClientStreamId, RouterIdentifier> id = new ImmutablePair<>(streamId, routerIdentifier);

        // Make sure that the client has already registered
        final ClientStreamSender.RecipientList listeners = deviceListeners.get(id);
        // A request from a client with no registration for this router is ignored without error.
        if (listeners != null) {
            final MibViewerClientListener proxyListener = deviceProxyListeners.get(listeners);
            controller.requestHierarchy(routerIdentifier, proxyListener);
        }
    }

    @Override
    public void pollInstanceStats(final DeviceSerial serial, final InstanceIdentifier instanceIdentifier, final MibViewerClientListener listener)
            throws NodeUnavailableException {

        final ClientStreamId streamId = sender.getClientStreamId(listener);
        final Pair<DeviceSerial, InstanceIdentifier> key = new ImmutablePair<>(serial, instanceIdentifier);

        // Example: client A polls (S, I), so a list, a proxy and one controller poll are created;
        // client B then polls (S, I) and is only added to that list.
        ClientStreamSender.RecipientList listeners = pollListeners.get(key);
        if (listeners == null) {
            listeners = sender.createRecipientList();
            pollListeners.put(key, listeners);
            listeners.addRecipient(streamId);

            final MibViewerClientListener proxyListener = listeners.getBeanInvocationSender(MibViewerClientListener.class);
            pollProxyListeners.put(listeners, proxyListener);
            controller.pollInstanceStats(serial, instanceIdentifier, proxyListener);
        } else {
            listeners.addRecipient(streamId);
        }
    }

    @Override
    public void stopPollInstanceStats(final DeviceSerial serial, final InstanceIdentifier instanceIdentifier, final MibViewerClientListener listener)
            throws NodeUnavailableException {

        final ClientStreamId streamId = sender.getClientStreamId(listener);
        final Pair<DeviceSerial, InstanceIdentifier> key = new ImmutablePair<>(serial, instanceIdentifier);

        ClientStreamSender.RecipientList listeners = pollListeners.get(key);
        if (listeners != null) {
            listeners.removeRecipient(streamId);

            // Continuing the example: when A stops, one stream remains and polling goes on; when B
            // stops, the size is zero, so the controller stops the poll with the same proxy and
            // the key is dropped.
            if (listeners.size() == 0) {
                final MibViewerClientListener proxyListener = pollProxyListeners.remove(listeners);
                controller.stopPollInstanceStats(serial, instanceIdentifier, proxyListener);
                pollListeners.remove(key);
            }
        }
    }
}
