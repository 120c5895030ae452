/*
 * Builds a connection manager entirely from dynamic-proxy stubs. It checks that a user gets a
 * partial-config CLI messenger and then has a full-config one refused. The settings resolver stub
 * decides by its third argument: true throws an authorization error, false yields SSH settings on
 * port 22. Every stubbed method with a boolean return answers false, and all other calls go to the
 * stub's answer by method name.
 */
package com.melritix.lanet.server.core.connection;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolver;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * A user allowed to configure a device only partially.
 */
class ConnectionManagerImplTest {

    @Test
    @SuppressWarnings("deprecation")
    void fullConfigMessengerIsRefusedAfterPartialConfigMessenger() throws Exception {
        DeviceSerial serial = new DeviceSerial("FTX1234ABCD");
        DeviceInfo deviceInfo = new DeviceInfo();
        UserConnectionSettingsResolver resolver = stub(UserConnectionSettingsResolver.class, (method, args) -> {
            if (!method.equals("getEffectiveCliConnectionSettings")) {
                return null;
            }
            // The third argument selects the outcome: true throws as for a user lacking the
            // advanced capability, false returns usable SSH settings.
            if ((Boolean) args[2]) {
                throw new AuthorizationException("User operator lacks required capability CONFIGURE_REMOTE_DEVICE_ADVANCED");
            }
            return new CliConnectionSettings(22, CliConnectionType.SSH, "cisco", "secret", null, false, "operator");
        });
        // Of the config manager stub, only getDeviceInfo returns something, an empty DeviceInfo,
        // and the other stubs answer null everywhere.
        ConnectionManagerImpl manager = new ConnectionManagerImpl(
                stub(SdfConfigManager.class, (method, args) -> method.equals("getDeviceInfo") ? deviceInfo : null),
                stub(ConnectionSettingsManager.class, (method, args) -> null), resolver,
                stub(ServerSettings.class, (method, args) -> null), stub(SnmpManager.class, (method, args) -> null));
        try {
            assertNotNull(manager.getPartialConfigCliMessenger("operator", serial));
            assertThrows(AuthorizationException.class, () -> manager.getFullConfigCliMessenger("operator", serial));
        } finally {
            // Closing in finally releases the manager even when an assertion fails.
            manager.close();
        }
    }

    /**
     * Answer receives the method name rather than the Method, so a stub matches calls by name
     * alone, overloads included.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Primitive boolean returns are answered false before the Answer runs, because a null returned
     * for a primitive from a proxy handler throws on unboxing.
     */
    private static <T> T stub(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : answer.answer(method.getName(), args)));
    }
}
