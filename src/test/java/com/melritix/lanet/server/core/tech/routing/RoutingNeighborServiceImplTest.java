/*
 * Checks that a device added after a routing-data listener is attached gets queried straight away,
 * and that the listener receives the result. Every collaborator is a proxy stub. The config
 * manager stub keeps the listener the service registers, so the test can later call it with a
 * DEVICE_ADDED event. The SNMP store stub always returns an empty record iterator, so the result
 * that reaches the listener comes from the add event itself.
 */
package com.melritix.lanet.server.core.tech.routing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

public class RoutingNeighborServiceImplTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        // The cast is unchecked because Proxy.newProxyInstance returns Object, and the proxy only
        // implements the one interface passed in.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Test
    public void deviceAddedWhileListenerAttachedIsQueriedAndFired() throws Exception {
        DeviceSerial serial = new DeviceSerial("R1");
        AtomicReference<SdfConfigListener> configListener = new AtomicReference<>();
        // The manager starts with no devices and gives default settings for any device, so the
        // service starts empty, and only the event below can make R1 known.
        SdfConfigManager configManager = stub(SdfConfigManager.class, (p, m, a) -> {
            switch (m.getName()) {
                case "addSdfConfigListener": configListener.set((SdfConfigListener) a[0]); return null;
                case "getDeviceSerials": return Collections.emptyList();
                case "getDeviceSettings": return new DeviceSettings();
                default: return null;
            }
        });
        // Boolean.FALSE, rather than null, because hasNext returns a primitive boolean, which a
        // null answer would fail to unbox.
        ResourceIterator<?> noRecords = stub(ResourceIterator.class, (p, m, a) -> m.getName().equals("hasNext") ? Boolean.FALSE : null);
        FlowStore snmpStore = stub(FlowStore.class, (p, m, a) -> m.getName().equals("queryFlowRecords") ? noRecords : null);

        RoutingNeighborServiceImpl service = new RoutingNeighborServiceImpl(configManager, stub(ConfigModelCache.class, (p, m, a) -> null),
                stub(HierarchyMonitorModel.class, (p, m, a) -> null), stub(FlowStoreNotifier.class, (p, m, a) -> null), snmpStore);
        CountDownLatch fired = new CountDownLatch(1);
        RoutingDataListener listener = event -> {
            // Only an event whose data holds a pair with R1 as its first element counts, so events
            // for other devices or empty events do not release the latch.
            if (event.getData().stream().anyMatch(pair -> serial.equals(pair.getFirst()))) {
                fired.countDown();
            }
        };
        // The listener is attached before the device is added, which is the order this test
        // covers.
        service.addListener(listener);

        DeviceInfo deviceInfo = new DeviceInfo().setSerial(serial);
        // Calling the captured listener directly stands for the config manager announcing a new
        // device, and it throws NullPointerException if the service never registered a listener.
        configListener.get().deviceConfigEvent(new DeviceConfigEvent(this, DeviceConfigEvent.Type.DEVICE_ADDED, null, deviceInfo,
                null, null, null, DefaultSnmpConnectionSettingsSpec.getInstance(), null));

        // The new device's first result reaches the attached listener without waiting for a change.
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        // Closing the service ends the test.
        service.close();
    }
}
