/*
 * Contract for alert delivery channels; deliver reports a failure by wrapping its cause in
 * RecoverableException, and each courier names its type.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.lanet.server.core.alerts2.AlertDto;

public interface AlertCourier {

    void deliver(AlertDto<?> data) throws RecoverableException;

    void shutdown();

    AlertCourierType getAlertCourierType();

    class RecoverableException extends Exception {
        public RecoverableException(Throwable cause) {
            super(cause);
        }
    }
}
