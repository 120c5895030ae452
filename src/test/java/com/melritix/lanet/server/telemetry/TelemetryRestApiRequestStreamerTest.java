/*
 * Checks the thread on which the streamer touches the request. Both the ContainerRequestContext
 * and its UriInfo are JDK proxies that record the thread of each call they answer. The request
 * answers getUriInfo with the UriInfo proxy and any other call with "GET". The UriInfo answers
 * "devices" to everything. After one processWebRequest and a shutdown, the test expects one event
 * and exactly three recorded calls, all on the test thread.
 */
package com.melritix.lanet.server.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

class TelemetryRestApiRequestStreamerTest {

    /**
     * The request context belongs to the request, so it is read on the request's thread, before
     * the filter returns and the container recycles it.
     */
    @Test
    void requestContextIsReadOnTheRequestThread() {
        // A CopyOnWriteArrayList lets calls from any thread be recorded without locking, so a read
        // from another thread would show up as an extra entry.
        List<Thread> readers = new CopyOnWriteArrayList<>();
        UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> {
                    readers.add(Thread.currentThread());
                    return "devices";
                });
        ContainerRequestContext request = (ContainerRequestContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContainerRequestContext.class}, (proxy, method, args) -> {
                    readers.add(Thread.currentThread());
                    return method.getName().equals("getUriInfo") ? uriInfo : "GET";
                });

        TelemetryRestApiRequestStreamer streamer = new TelemetryRestApiRequestStreamer();
        List<TelemetryEvent<?>> events = new CopyOnWriteArrayList<>();
        streamer.addListener(events::add);
        streamer.processWebRequest("admin", request);
        streamer.shutdown();

        assertEquals(1, events.size());
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread(), Thread.currentThread()), readers);
    }
}
