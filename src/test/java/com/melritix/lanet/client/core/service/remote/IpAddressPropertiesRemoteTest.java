/*
 * Checks that a listener that is removed and then added again is registered with the server a
 * second time. Both service interfaces are dynamic proxies that count addStream calls into one
 * shared counter and return null for everything else. The listener list runs on a real Camel
 * context.
 */
package com.melritix.lanet.client.core.service.remote;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.remote.service.IpAddressPropertiesService;
import com.melritix.lanet.remote.service.IpAddressPropertiesServiceAsync;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IpAddressPropertiesRemoteTest {

    /**
     * Builds a proxy of the given interface whose every method returns null and which counts only
     * calls named addStream; a method with a primitive return type would throw
     * NullPointerException on that null.
     */
    private static <T> T stub(Class<T> type, AtomicInteger addStreamCalls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("addStream")) {
                addStreamCalls.incrementAndGet();
            }
            return null;
        }));
    }

    @Test
    void listenerAddedAgainAfterRemovalIsRegisteredOnTheServerAgain() {
        AtomicInteger addStreamCalls = new AtomicInteger();
        IpAddressPropertiesRemote remote = new IpAddressPropertiesRemote(stub(IpAddressPropertiesService.class, addStreamCalls),
                stub(IpAddressPropertiesServiceAsync.class, addStreamCalls),
                new ClientStreamListenerList<>(new ClientStreamReceiver(), new DefaultCamelContext(), ReplicateIpAddressPropertiesListener.class));
        // The listener gets its own counter, so calls made on it never add to the server
        // registrations counted below.
        ReplicateIpAddressPropertiesListener listener = stub(ReplicateIpAddressPropertiesListener.class, new AtomicInteger());

        remote.addStream(listener);
        remote.removeStream(listener);
        remote.addStream(listener);

        // The sync and async stubs share one counter, so each addStream on the remote counts once
        // whichever service it reaches; a count of 1 would mean the re-add after removeStream
        // never reached the server.
        assertEquals(2, addStreamCalls.get());
    }
}
