/*
 * Checks that the test stays in the manager's working copy when the manager rejects an update. The
 * repository proxy answers getRepository with the given tests, each wrapped in a UuidValueWrapper,
 * and returns null for every other call. Two tests named Core and core are loaded. Updating Core
 * must throw TestDoesNotExistException, and the manager must still hold Core's UUID afterwards.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestDirection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;
import com.melritix.lanet.commons.core.ipsla.TestDoesNotExistException;
import com.melritix.lanet.commons.util.UuidValueWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A rejected update must leave the working copy as it was, or persist() deletes the test on the
 * server.
 */
class CSPIpSlaSystemTestManagerImplTest {

    /**
     * Builds a test with only its name set; type, topology and direction are NOT_SPECIFIED, and
     * every other field is empty or null.
     */
    private static IpSlaSystemTest test(String name) {
        return IpSlaSystemTestImpl.newInstance(name, IpSlaSystemTestType.NOT_SPECIFIED, IpSlaSystemTestTopologyType.NOT_SPECIFIED,
                IpSlaSystemTestDirection.NOT_SPECIFIED, null, null, Collections.emptySet(), null, null, null, null, null, null);
    }

    /**
     * Each test is wrapped in a UuidValueWrapper, which is the element type that load() reads back
     * through getRepository.
     */
    private static IpSlaSystemTestManagerService repository(IpSlaSystemTest... tests) {
        List<UuidValueWrapper<IpSlaSystemTest>> wrapped = new ArrayList<>();
        for (IpSlaSystemTest t : tests) {
            wrapped.add(new UuidValueWrapper<>(t));
        }
        return (IpSlaSystemTestManagerService) Proxy.newProxyInstance(IpSlaSystemTestManagerService.class.getClassLoader(),
                new Class<?>[]{IpSlaSystemTestManagerService.class},
                (proxy, method, args) -> "getRepository".equals(method.getName()) ? wrapped : null);
    }

    @Test
    void rejectedUpdateKeepsTest() {
        // Names equal to the primary collator share one name entry, which then belongs to "core".
        IpSlaSystemTest core = test("Core");
        CSPIpSlaSystemTestManagerImpl manager = new CSPIpSlaSystemTestManagerImpl(repository(core, test("core")));
        manager.load();

        assertThrows(TestDoesNotExistException.class, () -> manager.updateTest(core));
        // The check is by UUID, not by name, because the shared name entry is held by the other
        // test.
        assertTrue(manager.hasTest(core.getUuid()));
    }
}
