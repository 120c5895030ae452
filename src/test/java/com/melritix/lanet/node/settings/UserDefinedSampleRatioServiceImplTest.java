/*
 * Checks that building the sample-ratio service with a config manager that throws on every call
 * leaves ratios already persisted in the store unchanged. One proxy helper builds both config
 * managers: the failing one handed to the constructor, and a working one used afterwards to read
 * the settings back.
 */
package com.melritix.lanet.node.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUserDefinedSampleRatioUtils;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UserDefinedSampleRatioServiceImplTest {

    /**
     * A config manager whose getDeviceSerials answers the given list, or throws when it is null.
     */
    private static SdfConfigManager configManager(List<DeviceSerial> serials) {
        return (SdfConfigManager) Proxy.newProxyInstance(SdfConfigManager.class.getClassLoader(), new Class<?>[]{SdfConfigManager.class},
                (proxy, method, args) -> {
                    // The null check runs before the method name is looked at. A null list
                    // therefore makes every proxied call throw, including toString, equals and
                    // hashCode.
                    if (serials == null) {
                        throw new IllegalStateException("config not loaded");
                    }
                    // Every other method answers null, so a method with a primitive return type
                    // would fail while unboxing.
                    return method.getName().equals("getDeviceSerials") ? serials : null;
                });
    }

    @Test
    void failedReadAtStartKeepsTheStoredRatios() throws Exception {
        InMemoryPropNodeStore store = new InMemoryPropNodeStore();
        DeviceSerial serial = new DeviceSerial("A");
        Map<DeviceSerial, Integer> stored = Collections.singletonMap(serial, 5);
        // Persists one ratio, 5 for serial A, before the service exists. The startup read must not
        // overwrite this value.
        ConfigPropNodeUserDefinedSampleRatioUtils.persistSettings(store, stored);

        // The instance is dropped, since only its effect on the store matters. The test fails if
        // the constructor lets the exception escape.
        new UserDefinedSampleRatioServiceImpl(store, configManager(null));

        // Reads back with a config manager that lists serial A. The expected value is the exact
        // map persisted above.
        assertEquals(stored, ConfigPropNodeUserDefinedSampleRatioUtils.getSettings(store, configManager(Collections.singletonList(serial))));
    }
}
