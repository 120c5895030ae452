/*
 * Calls the private fillDataMap of NodeIpslaDistributionService through reflection. It checks that
 * the method adds the missing keys between two existing ones. The service's collaborators are
 * proxies whose methods all return null.
 */
package com.melritix.lanet.node.distribution.ipsla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaHealthItem;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class NodeIpslaDistributionServiceTest {

    /**
     * A stub whose every method returns null.
     */
    private static <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    @Test
    void twoBucketsSeveralWindowsApartAreFilledBetween() throws Exception {
        NodeIpslaDistributionService service = new NodeIpslaDistributionService(stub(FlowStore.class), stub(SdfConfigManager.class),
                stub(ConfigModelCache.class));
        Map<Long, IpslaHealthItem> dataMap = new HashMap<>();
        dataMap.put(0L, new IpslaHealthItem());
        // Keys are in milliseconds. With an interval argument of 5, the expected step is 300000
        // ms, so 0 and 900000 are three steps apart and two keys are missing between them.
        dataMap.put(900000L, new IpslaHealthItem());

        // The lookup needs the exact parameter types, Map and int; a changed signature makes it
        // throw NoSuchMethodException.
        Method fillDataMap = NodeIpslaDistributionService.class.getDeclaredMethod("fillDataMap", Map.class, int.class);
        fillDataMap.setAccessible(true);
        fillDataMap.invoke(service, dataMap, 5);

        // The map is filled in place. Comparing as TreeSets ignores order: 300000 and 600000 must
        // be added, and 0 and 900000 kept.
        assertEquals(new TreeSet<>(Arrays.asList(0L, 300000L, 600000L, 900000L)), new TreeSet<>(dataMap.keySet()));
    }
}
