/*
 * Checks that a LAN bandwidth event for a device registered with SSPBandwidthService is forwarded
 * exactly once to the client stream. The node service is a proxy that only collects the LAN
 * listeners the service registers. The stream sender is a subclass whose recipient list counts
 * sends instead of delivering them. The test registers one device listener, hands an event to
 * every collected listener and expects a count of 1.
 */
package com.melritix.lanet.server.core.node.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.bean.BeanInvocation;
import org.junit.jupiter.api.Test;

class SSPBandwidthServiceTest {

    @Test
    void lanEventReachesTheDeviceStreamOnce() {
        AtomicInteger sent = new AtomicInteger();
        // Every ProducerTemplate call returns null, so nothing reaches a real Camel route.
        ProducerTemplate template = (ProducerTemplate) Proxy.newProxyInstance(ProducerTemplate.class.getClassLoader(),
                new Class<?>[] {ProducerTemplate.class}, (proxy, method, args) -> null);
        ClientStreamSender sender = new ClientStreamSender(template, "direct:client") {
            @Override
            public RecipientList createRecipientList() {
                // Each send through this recipient list only bumps the counter, which is what the
                // assertion reads.
                return new RecipientList("test") {
                    @Override
                    public void send(BeanInvocation payload) {
                        sent.incrementAndGet();
                    }
                };
            }

            @Override
            public ClientStreamId getClientStreamId(Object o) {
                // Every object maps to the same stream id, so all sends go to one stream.
                return new ClientStreamId("session", 1);
            }
        };
        // Stands in for the node service's dispatcher: every LAN listener gets every LAN event.
        List<LanBandwidthListener> lanListeners = new ArrayList<>();
        NodeBandwidthService nodeService = (NodeBandwidthService) Proxy.newProxyInstance(NodeBandwidthService.class.getClassLoader(),
                new Class<?>[] {NodeBandwidthService.class}, (proxy, method, args) -> {
                    // Only listener registrations are recorded; every other node service call
                    // returns null.
                    if (method.getName().equals("addLanBandwidthListener")) {
                        lanListeners.add((LanBandwidthListener) args[0]);
                    }
                    return null;
                });
        SSPBandwidthService service = new SSPBandwidthService(nodeService, sender);
        DeviceSerial serial = new DeviceSerial("A");
        // The device-level listener does nothing, because the test watches the stream sender
        // rather than this callback.
        service.addLanBandwidthListener(serial, event -> { });

        LanBandwidthEvent event = new LanBandwidthEvent(serial, Collections.emptyList());
        // Iterating over a copy keeps dispatch from failing if a listener adds or removes
        // listeners while it handles the event. If the service had added more than one node
        // listener for the device, the count would be above 1.
        new ArrayList<>(lanListeners).forEach(listener -> listener.lanBandwidthEvent(event));

        assertEquals(1, sent.get());
    }
}
