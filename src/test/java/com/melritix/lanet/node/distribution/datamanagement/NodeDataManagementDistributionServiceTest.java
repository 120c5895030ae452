/*
 * Checks that NodeDataManagementDistributionService reports success for a flow store mountable
 * request when one of its FlowStore collaborators answers mountable. Every dependency is a proxy
 * from store. The request goes through process, and the first item of the result is cast to
 * DataManagementFlowStoreMountResult and checked.
 */
package com.melritix.lanet.node.distribution.datamanagement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreMountableRequest;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.node.services.DataStorePropertiesService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NodeDataManagementDistributionServiceTest {

    /**
     * A stub whose isMountable answers mountable; every other method returns null.
     */
    private static <T> T store(Class<T> type, boolean mountable) {
        // Matches on the method name only, so every overload named isMountable answers the flag.
        // Methods that return a primitive other than that boolean would throw NullPointerException
        // on the null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("isMountable") ? mountable : null));
    }

    @Test
    void directoryOnlyTheFlowStoreAcceptsIsMountable() {
        NodeId nodeId = new NodeId(UUID.randomUUID());
        // Only the fourth argument, the second FlowStore, answers true; every other collaborator
        // says not mountable or null.
        NodeDataManagementDistributionService service = new NodeDataManagementDistributionService(nodeId,
                store(FileLocations.class, false), store(DataStorePropertiesService.class, false),
                store(FlowStore.class, false), store(FlowStore.class, true), store(AlertStoreManager.class, false),
                store(FlowStore.class, false), store(FlowStore.class, false), store(PropNodeStore.class, false));

        // The stubs ignore their arguments, so /data/flow2 does not need to exist; process returns
        // a collection, and the test takes its first element.
        Object result = service.process(UUID.randomUUID(),
                new DataManagementFlowStoreMountableRequest("test", nodeId, new File("/data/flow2"))).iterator().next();

        assertTrue(((DataManagementFlowStoreMountResult) result).getSucceed());
    }
}
