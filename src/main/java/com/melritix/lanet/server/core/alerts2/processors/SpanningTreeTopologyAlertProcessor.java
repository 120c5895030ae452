/*
 * Creates and updates spanning tree topology alerts keyed by device serial, change type, VLAN
 * index and description. The static KEY_EXTRACTOR is both returned to callers and used in
 * createAlert, so lookup keys and stored keys come from the same code. Every event produces an
 * alert when createAlert is called. Updates keep the current internal state while recording the
 * new event.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.SpanningTreeTopologyEventGenerator.SpanningTreeTopologyEvent;

import java.util.UUID;

public class SpanningTreeTopologyAlertProcessor
    implements AlertDtoProcessor<SpanningTreeTopologyEvent> {

  private static final AlertIdentifierType TYPE = AlertIdentifierType.SPANNING_TREE_TOPOLOGY;
  private static final Extractor<
          AlertingEvent<SpanningTreeTopologyEvent>, AlertKey>
      KEY_EXTRACTOR =
          Extractor.forFunction(
              event -> {
                SpanningTreeTopologyEvent payload = event.getPayload();
                // The four parts go into the key in this order. A change in any of them, such as
                // another VLAN index on the same device, gives a key that differs in that part.
                AlertKeyBuilder alertKeyBuilder =
                    new AlertKeyBuilder(TYPE)
                        .with(payload.getDeviceSerial().getSerialString())
                        .with(payload.getChangeType().toString())
                        .with(payload.getVlanIndex())
                        .with(payload.getDescription());
                return alertKeyBuilder.build();
              });

  @Override
  public AlertIdentifierType getAlertType() {
    return TYPE;
  }

  @Override
  public Extractor<AlertingEvent<SpanningTreeTopologyEvent>, AlertKey>
      getEventKeyExtractor() {
    return KEY_EXTRACTOR;
  }

  @Override
  public AlertDto<SpanningTreeTopologyEvent> createAlert(
      UUID id, AlertingEvent<SpanningTreeTopologyEvent> event) {
    return AlertDto.createNewAlert(id, TYPE, KEY_EXTRACTOR.extract(event), event);
  }

  @Override
  public AlertDto<SpanningTreeTopologyEvent> updateAlert(
      AlertDto<SpanningTreeTopologyEvent> existingAlert,
      AlertingEvent<SpanningTreeTopologyEvent> event) {
    return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
  }
}
