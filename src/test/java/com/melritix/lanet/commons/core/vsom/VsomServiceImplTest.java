/*
 * Checks that the VSOM service stops resolving camera addresses once a refresh no longer reports
 * the device. A stubbed REST service returns whatever camera list the test currently holds, so
 * successive refreshData calls see the camera appear, vanish and reappear.
 */
package com.melritix.lanet.commons.core.vsom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VsomServiceImplTest {

    @TempDir
    File dir;

    @Test
    void addressesOfDevicesGoneAfterARefreshAreNoLongerResolved() throws Exception {
        NodeId nodeId = new NodeId(UUID.randomUUID());
        // A dynamic proxy answers getLocalNodeId with the node id that the server below is
        // assigned to, and returns null for every other method.
        NodeManager nodeManager = (NodeManager) Proxy.newProxyInstance(NodeManager.class.getClassLoader(), new Class<?>[] {NodeManager.class},
                (proxy, method, args) -> "getLocalNodeId".equals(method.getName()) ? nodeId : null);
        Vsm7ApiPojos.NetworkInterfaces networkInterface = new Vsm7ApiPojos.NetworkInterfaces();
        networkInterface.ipAddress = "10.1.2.3";
        Vsm7ApiPojos.Device camera = new Vsm7ApiPojos.Device();
        camera.name = "Lobby camera";
        camera.networkConfig = new Vsm7ApiPojos.NetworkConfig();
        camera.networkConfig.networkInterfaces = new Vsm7ApiPojos.NetworkInterfaces[] {networkInterface};
        // Held in an AtomicReference so the lambda below reads the current list on each refresh
        // and the test can swap it between calls.
        AtomicReference<List<Vsm7ApiPojos.Device>> cameras = new AtomicReference<>(Collections.singletonList(camera));
        // Each call returns the current camera list, an empty list and an empty string, whichever
        // server is asked.
        VsomRestService rest = server -> new VsomRestServiceImpl.VsomNodeResult(cameras.get(), Collections.emptyList(), "");
        List<VsomServer> servers = Collections.singletonList(new VsomServer("vsom.local", "operator", "", "local", nodeId, "Local"));
        // Device mappings go to a file under the per-test temporary directory.
        VsomServiceImpl vsom = new VsomServiceImpl(null, new File(dir, "vsomdevicemappings.xml"), nodeManager, rest);

        // Each refresh is given the service's current query id, fetched just before the call.
        vsom.refreshData(servers, vsom.getQueryId());
        assertEquals("Lobby camera", vsom.getVsomResolution("10.1.2.3"));
        cameras.set(Collections.emptyList());
        vsom.refreshData(servers, vsom.getQueryId());
        assertNull(vsom.getVsomResolution("10.1.2.3"));

        cameras.set(Collections.singletonList(camera));
        vsom.refreshData(servers, vsom.getQueryId());
        // No server is configured, so the full refresh leaves no device.
        vsom.refreshData(vsom.getQueryId());
        assertNull(vsom.getVsomResolution("10.1.2.3"));
    }
}
