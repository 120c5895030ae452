/*
 * Contract for a store of active status alerts that receives changes both as an alert consumer and
 * as a user-status-change listener, routing both callbacks to processChangedAlert so
 * implementations handle a single entry point.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertDtoConsumer;
import com.melritix.lanet.server.core.alerts2.UserStatusChangedPublisher;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.Collection;
import java.util.List;

public interface StatusAlertStore extends AlertDtoConsumer, UserStatusChangedPublisher.UserStatusChangedListener {
    List<AlertDto<?>> getActiveStatusAlerts(Collection<AlertIdentifierType> filterTypes);

    @Override
    default void userStatusChanged(AlertDto<?> alertDto) {
        processChangedAlert(alertDto);
    }

    @Override
    default void accept(AlertDto<?> alertDto) {
        processChangedAlert(alertDto);
    }

    void processChangedAlert(AlertDto<?> alertDto);
}
