/*
 * Does nothing when asked to deliver or shut down, and reports whatever courier type it was
 * created with. It exists so a courier slot can be filled without sending anything; the only
 * visible effect is an INFO log line written on creation.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StubCourier implements AlertCourier {

    private static final Logger LOGGER = LogManager.getLogger();
    private final AlertCourierType type;
    private final AlertCourierConfigOptions configOptions;

    public StubCourier(AlertCourierType type, AlertCourierConfigOptions configOptions) {
        // The type is required because getAlertCourierType returns it; the config options are not
        // checked and may be null.
        ValidationUtils.checkNull(type);
        this.type = type;
        this.configOptions = configOptions;
        // Logs the options through their toString, so a null prints as "null".
        LOGGER.info("Created a StubCourier with type: " + type + "; config options: " + configOptions);
    }

    @Override
    public void deliver(AlertDto<?> data) {
        // intentionally left blank
    }

    @Override
    public AlertCourierType getAlertCourierType() {
        return type;
    }

    @Override
    public void shutdown() {
        // intentionally left blank
    }
}
