/*
 * Checks that restoreDefaultPortMapping throws ConnectionUnconfiguredException when its
 * SdfConfigManager, AlertsManager and ConnectionManager are proxies that return null for every
 * call. This is the no-CLI-credentials case in the test's own doc.
 */
package com.melritix.lanet.node.distribution.qos;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.server.core.connection.ConnectionManager;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class NodeNbarPortManagerImplTest {

    /**
     * A stub whose every method returns null.
     */
    private static <T> T stub(Class<T> type) {
        // A method declared to return a primitive would throw NullPointerException on the null
        // this proxy answers.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    /**
     * A user without CLI credentials gets no messenger, which is reported as an unconfigured connection.
     */
    @Test
    void restoreDefaultPortMappingWithoutCliCredentialsThrowsConnectionUnconfigured() {
        NodeNbarPortManagerImpl manager = new NodeNbarPortManagerImpl(stub(SdfConfigManager.class), stub(AlertsManager.class),
                stub(ConnectionManager.class));
        // The mapping is "http" over TCP with an empty port list and false as its last flag.
        PortMapInfo portMapInfo = new PortMapInfo("http", StandardIpProtocol.TCP, Collections.emptyList(), false);

        // assertThrows fails if nothing is thrown or if an exception of another type is thrown; it
        // also accepts subclasses of the expected type.
        assertThrows(ConnectionUnconfiguredException.class,
                () -> manager.restoreDefaultPortMapping(new DeviceSerial("FTX1234"), portMapInfo, "admin", null));
    }
}
