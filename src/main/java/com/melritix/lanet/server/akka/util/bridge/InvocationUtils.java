/*
 * Reflection helpers for invocations. One looks up a method declared directly on a class and turns
 * NoSuchMethodException into an unchecked exception. The other two scan the parameter types of an
 * Invocation's method to pull a DeviceSerial from the argument at the same index.
 */
package com.melritix.lanet.server.akka.util.bridge;

import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.lang.reflect.Method;

public final class InvocationUtils {

    private InvocationUtils() {}

    /**
     * Class.getDeclaredMethod finds only methods declared on clazz itself, not inherited ones, and
     * parameter types must match exactly.
     */
    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        try {
            return clazz.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException nsme) {
            throw new RuntimeException("getMethod failed", nsme);
        }
    }

    public static DeviceSerial getDeviceSerial(Invocation invocation) {
        if (invocation == null) {
            throw new IllegalArgumentException("invocation is null");
        }
        Class<?>[] parameterTypes = invocation.getMethod().getParameterTypes();
        DeviceSerial deviceSerial = null;
        // Types are compared with equals, so subtypes do not match, and the last match wins. For
        // (DeviceSerial a, DeviceSerial b) the result is b, and with no DeviceSerial parameter it
        // is null.
        for (int i = 0; i < parameterTypes.length; i ++) {
            if (parameterTypes[i].equals(DeviceSerial.class)) {
                deviceSerial = (DeviceSerial) invocation.getArgs()[i];
            }
        }
        return deviceSerial;
    }

    public static DeviceSerial getDeviceSerialOrRouterIdentifier(Invocation invocation) {
        if (invocation == null) {
            throw new IllegalArgumentException("invocation is null");
        }
        Class<?>[] parameterTypes = invocation.getMethod().getParameterTypes();
        DeviceSerial deviceSerial = null;
        // Either parameter kind overwrites the running result, so the last of both kinds wins. For
        // (DeviceSerial s, RouterIdentifier null) the result is null, not s.
        for (int i = 0; i < parameterTypes.length; i ++) {
            if (parameterTypes[i].equals(DeviceSerial.class)) {
                deviceSerial = (DeviceSerial) invocation.getArgs()[i];
            }
            else if (parameterTypes[i].equals(RouterIdentifier.class)) {
                RouterIdentifier routerIdentifier = (RouterIdentifier) invocation.getArgs()[i];
                deviceSerial = routerIdentifier == null ? null : routerIdentifier.getDeviceSerial();
            }
        }
        return deviceSerial;
    }
}
