/*
 * Checks that a MibViewerControllerPort from ClientMibViewerControllerImpl polls an instance again
 * after its polling was stopped, by counting how often the port reaches the service's
 * pollInstanceStats. Every dependency the controller and port take is a dynamic proxy from stub,
 * and one counter is shared by all of them.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPort;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPortListener;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientMibViewerControllerImplTest {

    /**
     * Returns a proxy whose methods all return null and which counts calls to the named method.
     * Since the answer is always null, only methods returning objects or void may be called; any
     * primitive return, equals and hashCode included, makes the proxy throw. An empty name counts
     * nothing, as no method has that name.
     */
    private static <T> T stub(Class<T> type, String countedMethod, AtomicInteger calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals(countedMethod)) {
                calls.incrementAndGet();
            }
            return null;
        }));
    }

    @Test
    void portPollsItsInstanceAgainAfterStoppingIt() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        // Only the service stub counts pollInstanceStats; the others pass an empty name, so
        // sharing the counter adds nothing to it.
        ClientMibViewerControllerImpl controller = new ClientMibViewerControllerImpl(
                stub(MibViewerControllerService.class, "pollInstanceStats", polls), new ClientStreamReceiver(),
                new DefaultCamelContext(), stub(TimeService.class, "", polls), stub(SdfConfigManager.class, "", polls));
        MibViewerControllerPort port = controller.getPort(new RouterIdentifier(new DeviceSerial("Device"), 0),
                stub(MibViewerControllerPortListener.class, "", polls));
        InstanceIdentifier instance = new InstanceIdentifier(new ObjectIndex("1"), InstanceIdentifier.InstanceType.INTERFACE);

        // Poll, stop, poll: two service calls show the poll after the stop reached the service
        // again.
        port.pollInstanceStats(instance);
        port.stopPollInstanceStats();
        port.pollInstanceStats(instance);

        assertEquals(2, polls.get());
    }
}
