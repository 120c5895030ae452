package com.melritix.lanet.server.core.tech.qos.dashboard.query;

/**
 * Site-level state. UP is the starting state of every tracked site.
 */
public enum SiteAvailabilityState {
    DOWN,   // All devices are down. We don't know if this prolonged failure has been going on before the first
            // dispatch of data.
    UP      // At least one device is up. If no devices have sent data yet, we assume the site is up.
}
