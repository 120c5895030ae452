/*
 * Contract for per-alert-type logic: create an alert from a first event, then update that alert
 * from later events. The shown implementations return null from createAlert when no alert should
 * exist.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.util.UUID;

public interface AlertDtoProcessor<T extends EventPayload> {
   AlertIdentifierType getAlertType();
   /**
    * The shown abstract bases expose getAlertKeyExtractor instead, so their concrete subclasses
    * must still implement this method.
    */
   Extractor<AlertingEvent<T>, AlertKey> getEventKeyExtractor();
   AlertDto<T> createAlert(UUID id, AlertingEvent<T> event);
   AlertDto<T> updateAlert(AlertDto<T> existingAlert, AlertingEvent<T> event);
}
