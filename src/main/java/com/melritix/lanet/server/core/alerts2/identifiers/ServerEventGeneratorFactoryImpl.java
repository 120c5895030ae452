/*
 * Picks the event generator for an alert identifier config by type. TEST_ALERT, NODE_DISCONNECT,
 * SDWAN_ALARM and VIPTELA_BFD_SLA_CLASS get dedicated generators, and every other type gets a
 * FilteringEventGenerator. The three managers are injected once and passed to the generators that
 * need them. Each threshold-based generator gets a fresh DummyApplicationNameExtractionService.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.services.manager.DummyApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.MongoAlertingStorageAndStatusManager;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;

public class ServerEventGeneratorFactoryImpl implements EventGeneratorFactory {

  private final ViptelaSlaClassManager slaClassManager;
  private final SdwanDevicesManager sdwanDevicesManager;
  private final MongoAlertingStorageAndStatusManager alertingStorageManager;

  /**
   * All three managers go through ValidationUtils.checkNull before they are stored.
   */
  public ServerEventGeneratorFactoryImpl(ViptelaSlaClassManager slaClassManager, SdwanDevicesManager sdwanDevicesManager, MongoAlertingStorageAndStatusManager alertingStorageManager) {
    ValidationUtils.checkNull(slaClassManager);
    ValidationUtils.checkNull(sdwanDevicesManager);
    ValidationUtils.checkNull(alertingStorageManager);
    this.slaClassManager = slaClassManager;
    this.sdwanDevicesManager = sdwanDevicesManager;
    this.alertingStorageManager = alertingStorageManager;
  }

  @Override
  public EventGenerator<?,?> createEventGenerator(AlertIdentifierConfig alertIdentifierConfig) {
    final AlertIdentifierType alertIdentifierType = alertIdentifierConfig.getAlertIdentifierType();

    if (AlertIdentifierType.TEST_ALERT == alertIdentifierType) {
      return new TestEventGenerator(alertIdentifierConfig.getAlertIdentifierId());
    } else if (AlertIdentifierType.NODE_DISCONNECT == alertIdentifierType) {
      // Only the first threshold is read, and it is cast to LabeledAlertThreshold. For these types
      // the config must hold at least one threshold, and the first must be of that class.
      Integer timeOverMinutes = ((LabeledAlertThreshold) alertIdentifierConfig.getThresholds().get(0)).getTimeOverMinutes();
      return new NodeDisconnectEventGenerator(alertIdentifierConfig.getAlertIdentifierId(),
          ((LabeledAlertThreshold) alertIdentifierConfig.getThresholds().get(0)).getType(),
          timeOverMinutes,
          new DummyApplicationNameExtractionService());
    } else if (AlertIdentifierType.SDWAN_ALARM == alertIdentifierType) {
      Integer timeOverMinutes = ((LabeledAlertThreshold) alertIdentifierConfig.getThresholds().get(0)).getTimeOverMinutes();
      // The alarm type comes from the config, not from a threshold. This is the only branch that
      // uses the storage manager.
      return new ViptelaAlarmEventGenerator(alertIdentifierConfig.getAlertIdentifierId(),
          alertIdentifierConfig.getSdwanAlarmType(),
              timeOverMinutes,
          new DummyApplicationNameExtractionService(),
                alertingStorageManager);
    } else if (AlertIdentifierType.VIPTELA_BFD_SLA_CLASS == alertIdentifierType) {
      Integer timeOverMinutes = ((LabeledAlertThreshold) alertIdentifierConfig.getThresholds().get(0)).getTimeOverMinutes();
      // This is the only branch that uses the SLA class manager and the SD-WAN devices manager.
      return new ViptelaSlaClassEventGenerator(alertIdentifierConfig.getAlertIdentifierId(),
          ((LabeledAlertThreshold) alertIdentifierConfig.getThresholds().get(0)).getType(),
          slaClassManager,
          sdwanDevicesManager,
              timeOverMinutes,
          new DummyApplicationNameExtractionService());
    } else {
      // Every other type, including ROUTING_POLL_ERROR and SDWAN_PATH_CHANGE, ends here and
      // receives only the identifier id and type.
      return new FilteringEventGenerator(alertIdentifierConfig.getAlertIdentifierId(), alertIdentifierType);
    }
  }

}
