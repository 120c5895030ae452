/*
 * Checks that SSPDataManagement returns the node configuration the config manager holds for a node
 * id. stub makes proxies that give one fixed result for every method. The config manager therefore
 * answers any call with a map wrapper holding a single entry, and the other collaborators answer
 * null.
 */
package com.melritix.lanet.server.core.node.services;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;

class SSPDataManagementTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object result) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> result);
    }

    @Test
    void nodeConfigIsReadFromTheConfigManager() {
        NodeId nodeId = new NodeId(UUID.randomUUID());
        NodeConfig nodeConfig = new NodeConfig(null, null);
        // The wrapper maps only this node id to nodeConfig.
        SdfConfigManager configManager = stub(SdfConfigManager.class, new NodeConfigsMapWrapper(Collections.singletonMap(nodeId, nodeConfig)));
        SSPDataManagement dataManagement = new SSPDataManagement(
                new DataManagementServerServices(stub(JobScheduler.class, null), stub(ServerNodeDistributionService.class, null)),
                configManager, new ClientStreamSender(stub(ProducerTemplate.class, null), "direct:client"));

        // assertSame requires the very instance put in the map, not an equal copy.
        assertSame(nodeConfig, dataManagement.getNodeConfig(nodeId));
    }
}
