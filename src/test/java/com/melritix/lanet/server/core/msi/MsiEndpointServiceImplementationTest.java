/*
 * Checks that close, called while addEndpoint is still inside the distributed service, blocks
 * until that add finishes and then returns. Two latches fix the order: the add thread signals once
 * it reaches the distributed service and then parks until released, the close thread starts only
 * after that signal, and the add is released only once close is seen waiting. Every collaborator
 * except the in-memory property store is a proxy, and the node manager answers every call with one
 * node id.
 */
package com.melritix.lanet.server.core.msi;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsiEndpointServiceImplementationTest {

    @Test
    void closeDuringAddEndpointReturnsOnceTheAddEnds(@TempDir File dataDir) throws Exception {
        // Counted down by the distributed proxy when addEndpoint reaches it.
        CountDownLatch adding = new CountDownLatch(1);
        // Stays at 1 until the test releases the stalled add.
        CountDownLatch finishAdd = new CountDownLatch(1);
        NodeId nodeId = new NodeId(UUID.randomUUID());
        // Every method returns the same NodeId, so any node lookup yields the id later passed to
        // addEndpoint.
        NodeManager nodeManager = (NodeManager) Proxy.newProxyInstance(NodeManager.class.getClassLoader(),
                new Class<?>[] {NodeManager.class}, (proxy, method, args) -> nodeId);
        MsiEndpointDistributedService distributedService = (MsiEndpointDistributedService) Proxy.newProxyInstance(
                MsiEndpointDistributedService.class.getClassLoader(), new Class<?>[] {MsiEndpointDistributedService.class},
                (proxy, method, args) -> {
                    // Only addEndpoint stalls; every other call returns null at once.
                    if (method.getName().equals("addEndpoint")) {
                        adding.countDown();
                        finishAdd.await();
                    }
                    return null;
                });
        MsiEndpointServiceImplementation service = new MsiEndpointServiceImplementation(new InMemoryPropNodeStore(),
                dataDir, null, nodeManager, distributedService);
        service.setEndpointSender((MsiEndpointListener) Proxy.newProxyInstance(MsiEndpointListener.class.getClassLoader(),
                new Class<?>[] {MsiEndpointListener.class}, (proxy, method, args) -> null));

        Thread add = new Thread(() -> service.addEndpoint("10.0.0.1", 443, "msi",
                new MsiAuthenticationProperties("10.0.0.1", "admin", "secret",
                        MsiAuthenticationProperties.AuthenticationType.USERNAME_PASSWORD),
                null, nodeId, "local"));
        // Daemon threads cannot keep the JVM alive if the test fails while they are still blocked.
        add.setDaemon(true);
        add.start();
        // Waits until the add is inside the distributed service, so close starts while the add is
        // in progress.
        adding.await();
        Thread close = new Thread(service::close);
        close.setDaemon(true);
        close.start();
        // Polls every 10 ms until close blocks; WAITING is the state of an untimed wait such as
        // join, park or Object.wait, so close has begun and not yet returned.
        while (close.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Releases the add; close should then return.
        finishAdd.countDown();
        // Waits at most five seconds, so a close still blocked after that fails the assertion.
        close.join(5000);

        assertFalse(close.isAlive());
    }
}
