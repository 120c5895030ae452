/*
 * Builds a courier for a type from that type's configuration options.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

public interface AlertCourierFactory {

    AlertCourier createCourier(AlertCourierType type, AlertCourierConfigOptions configOptions);

}
