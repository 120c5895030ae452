/*
 * Checks that calling updateRepository with no additions, the manager's own repository and no
 * removals still writes the existing test back to the configuration. The configuration manager is
 * a dynamic proxy: reads of the test list return one fixed test, and the argument of any write is
 * captured for the assertion.
 */
package com.melritix.lanet.server.core.ipsla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestDirection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class IpSlaSystemTestManagerImplTest {

    @Test
    void unchangedUpdateKeepsTest() {
        IpSlaSystemTest test = IpSlaSystemTestImpl.newInstance("Core", IpSlaSystemTestType.NOT_SPECIFIED, IpSlaSystemTestTopologyType.NOT_SPECIFIED,
                IpSlaSystemTestDirection.NOT_SPECIFIED, null, null, Collections.emptySet(), null, null, null, null, null, null);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // store the collection it is handed.
        Collection<?>[] persisted = new Collection<?>[1];
        SdfConfigManager configManager = (SdfConfigManager) Proxy.newProxyInstance(SdfConfigManager.class.getClassLoader(),
                new Class<?>[]{SdfConfigManager.class}, (proxy, method, args) -> {
                    if ("setIpSlaSystemTests".equals(method.getName())) {
                        persisted[0] = (Collection<?>) args[0];
                    }
                    // Every other method returns null, and a method with a primitive return type
                    // would make the proxy throw NullPointerException instead.
                    return "getIpSlaSystemTests".equals(method.getName()) ? Collections.singletonList(test) : null;
                });
        IpSlaSystemTestManagerImpl manager = new IpSlaSystemTestManagerImpl(configManager);

        // The repository passed back is the one the manager reports itself, so the update carries
        // no change to the single test.
        manager.updateRepository(Collections.emptyList(), manager.getRepository(), Collections.emptyList());

        // The one test from the proxy must be persisted, not dropped.
        assertEquals(1, persisted[0].size());
    }
}
