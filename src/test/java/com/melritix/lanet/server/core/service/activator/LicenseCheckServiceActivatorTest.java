/*
 * Builds a licence activator by writing its fields through reflection, then calls doStop; the test
 * passes if doStop throws nothing. The licensing is a switching framework over one headless
 * protection support, and the legacy update manager sits over that same support plus a separate
 * upgrade one. The listeners and the properties service are no-op proxies.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.io.FileManagement;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.server.core.license.LicenseCheckCallable;
import com.melritix.lanet.server.core.license.LicenseCheckService;
import com.melritix.lanet.server.core.license.LicenseFramework;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.license.SwitchingLicenseFramework;
import com.melritix.lanet.server.core.license.jprotection.HeadlessProtectionSupport;
import com.melritix.lanet.server.core.license.jprotection.LegacyLicenseUpdateManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCheckServiceActivatorTest {

    /** Server stop (jsvc -stop): the licence bundle stops without "event dispatcher is closed". */
    @Test
    void doStopShutsDownTheLegacyLicensingAfterTheSwitchingFramework(@TempDir File sharedDir) throws Exception {
        // The shared app data directory must point at the temp folder before the protection
        // supports below are built over it.
        FileManagement.setSharedAppDataDir(sharedDir);
        HeadlessProtectionSupport normal = new HeadlessProtectionSupport(sharedDir, new File(sharedDir, "license"), false, 0);
        HeadlessProtectionSupport upgrade = new HeadlessProtectionSupport(sharedDir, new File(sharedDir, "upgrade"), false, 0);
        // The normal support is shared with the legacy manager set below, so doStop shuts both
        // down over the same support.
        SwitchingLicenseFramework licensing = new SwitchingLicenseFramework(normal, noOp(LicenseFramework.class), false);
        ServerLicensePropertiesService properties = noOp(ServerLicensePropertiesService.class);

        LicenseCheckServiceActivator activator = new LicenseCheckServiceActivator();
        set(activator, "legacyLicenseUpdateManager", new LegacyLicenseUpdateManagerImpl(normal, upgrade));
        set(activator, "licensing", licensing);
        set(activator, "serverLicensePropertiesService", properties);
        set(activator, "licenseCheckListener", noOp(LicenseCheckListener.class));
        set(activator, "licenseCheckNotificationListener", noOp(LicenseCheckListener.class));
        set(activator, "licenseCheckService", new LicenseCheckService("test", new LicenseCheckCallable<>("test", licensing), properties));

        // There is no assertion: any exception thrown from doStop fails the test.
        activator.doStop(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T noOp(Class<?> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so each name
     * must be a field declared on the activator class itself.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
