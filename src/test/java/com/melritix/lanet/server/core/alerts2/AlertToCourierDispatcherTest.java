/*
 * Checks that AlertToCourierDispatcher.clear shuts down both a courier registered normally and one
 * registered as global, counting shutdown calls through proxy couriers.
 */
package com.melritix.lanet.server.core.alerts2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.server.core.alerts2.couriers.AlertCourier;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AlertToCourierDispatcherTest {

    private static AlertCourier courier(AtomicInteger shutdowns) {
        // Each proxy adds one to the shared counter on shutdown, reports the LOGGING type and
        // returns null from any other method.
        return (AlertCourier) Proxy.newProxyInstance(AlertCourier.class.getClassLoader(), new Class<?>[]{AlertCourier.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("shutdown")) {
                        shutdowns.incrementAndGet();
                    }
                    return method.getName().equals("getAlertCourierType") ? AlertCourierType.LOGGING : null;
                });
    }

    /** Couriers dropped by clear() (also run by shutdown()) are shut down, global ones included. */
    @Test
    void clearShutsDownRegisteredCouriers() {
        AlertToCourierDispatcher dispatcher = new AlertToCourierDispatcher();
        AtomicInteger shutdowns = new AtomicInteger();
        dispatcher.registerCourier(new AlertCourierConfig(UUID.randomUUID(), AlertCourierType.LOGGING, null, true), courier(shutdowns));
        dispatcher.registerAsGlobalCourier(new AlertCourierConfig(UUID.randomUUID(), AlertCourierType.LOGGING, null, true), courier(shutdowns));

        dispatcher.clear();

        // Two: one for the regular courier and one for the global courier.
        assertEquals(2, shutdowns.get());
        // Called after the count is read, so any shutdown calls it makes do not change the
        // assertion.
        dispatcher.shutdown();
    }
}
