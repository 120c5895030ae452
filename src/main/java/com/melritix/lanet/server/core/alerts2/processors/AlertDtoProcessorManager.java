/*
 * Routes alerting events to the processor that handles their alert type, for key extraction, alert
 * creation and alert updates. The constructor builds every processor once and fills two maps keyed
 * by the type each processor reports: one holds the processor, the other a single-element list
 * with its key extractor. Lookups for keys throw on an unknown type, while create and update log
 * and return null instead. Before an alert is created or updated from a flow payload, the event is
 * rebuilt with the application name resolved and the data record removed, using the injected
 * extraction service.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.FlowEventPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This class abstracts away the different handling that needs to be done for the different types of alerts. */
public class AlertDtoProcessorManager {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Filled only in the constructor; each list it builds holds exactly one extractor, taken from
   * the processor registered for that type.
   */
  private final Map<AlertIdentifierType, List<Extractor<AlertingEvent<?>, AlertKey>>> eventKeyExtractors = new HashMap<>();
  /**
   * One processor per alert type, used by both create and update.
   */
  private final Map<AlertIdentifierType, AlertDtoProcessor> processors = new HashMap<>();
  /**
   * Only used to rebuild flow payloads before they reach a processor.
   */
  private final ApplicationNameExtractionService applicationNameExtractionService;

  public AlertDtoProcessorManager(ApplicationNameExtractionService applicationNameExtractionService) {
    ValidationUtils.checkNull(applicationNameExtractionService);
    this.applicationNameExtractionService = applicationNameExtractionService;
    // InterfaceUtilizationAlertProcessor appears twice with different types, so both
    // INTERFACE_UTILIZATION and INTERFACE_LOW_UTILIZATION get their own entry.
    List<AlertDtoProcessor> alertDtoProcessors = Arrays.asList(
        new TestAlertProcessor(),
        new SdwanPathChangeAlertProcessor(),
        new InterfaceUtilizationAlertProcessor(
            AlertIdentifierType.INTERFACE_UTILIZATION,
            InterfaceUtilizationAlertProcessor.getEventKeyExtractor(AlertIdentifierType.INTERFACE_UTILIZATION),
            InterfaceUtilizationAlertProcessor.getEventThresholdExtractor(AlertIdentifierType.INTERFACE_UTILIZATION)),
        new InterfaceUtilizationAlertProcessor(
            AlertIdentifierType.INTERFACE_LOW_UTILIZATION,
            InterfaceUtilizationAlertProcessor.getEventKeyExtractor(AlertIdentifierType.INTERFACE_LOW_UTILIZATION),
            InterfaceUtilizationAlertProcessor.getEventThresholdExtractor(AlertIdentifierType.INTERFACE_LOW_UTILIZATION)),
        new BgpPeerChangeAlertProcessor(),
        new DeviceDownAlertProcessor(),
        new MediaJitterAverageAlertProcessor(),
        new MediaPacketLossAlertProcessor(),
        new NodeDisconnectAlertProcessor(),
        new VoiceVideoAlertProcessor(),
        new PfRv3ThresholdCrossedAlertProcessor(),
        new NodeDisconnectAlertProcessor(),
        new DeviceCpuAlertProcessor(),
        new VoiceDscpAlertProcessor(),
        new DeviceMemAlertProcessor(),
        new CriticalTrafficResponseTimeAlertProcessor(),
        new MediaJitterMaxAlertProcessor(),
        new InterfaceDownAlertProcessor(),
        new QoSInterfaceDropAlertProcessor(),
        new CustomOidAlertProcessor(),
        new QoSClassDropAlertProcessor(),
        new QoSClassDefaultDropAlertProcessor(),
        new DiskUtilizationAlertProcessor(),
        new DeviceFlowStopAlertProcessor(),
        new ViptelaAlarmAlertProcessor(),
        new NetworkAvcDelayAlertProcessor(),
        new NetworkAvcAppDelayAlertProcessor(),
        new NodeCpuUtilizationAlertProcessor(),
        new NodeMemoryUtilizationAlertProcessor(),
        new InterfaceErrorAlertProcessor(),
        new ViptelaSlaClassAlertProcessor(),
        new IpslaTestAlertProcessor(),
        new RoutingAdjacencyAlertProcessor(),
        new RoutingPollErrorAlertProcessor(),
        new SpanningTreeTopologyAlertProcessor(),
        new IpslaVoiceJitterTestAlertProcessor(),
        new SiteSnmpReachabilityAlertProcessor());

    // Map.put replaces any earlier entry, so when two processors report the same type, the one
    // later in the list wins in both maps.
    for (AlertDtoProcessor processor : alertDtoProcessors) {
      final AlertIdentifierType alertType = processor.getAlertType();
      eventKeyExtractors.put(alertType, Collections.singletonList(processor.getEventKeyExtractor()));
      processors.put(alertType, processor);
    }
  }

  public AlertDtoProcessor<?> getProcessorForIdentifierType(AlertIdentifierType type) {
    return processors.get(type);
  }

  /**
   * Runs every extractor registered for the event's type and collects the results, null keys
   * included. Because each registered list has one extractor, the result normally has one element,
   * and the null return applies only to an empty list.
   */
  public List<AlertKey> extractKeys(AlertingEvent<?> event) {
    ValidationUtils.checkNull(event);
    final AlertIdentifierType eventType = event.getType();
    List<Extractor<AlertingEvent<?>, AlertKey>> extractors = eventKeyExtractors.get(eventType);
    if (extractors != null) {
      List<AlertKey> foundKeys = new ArrayList<>();
      for (Extractor<AlertingEvent<?>, AlertKey> extractor : extractors) {
        AlertKey extractedKey = extractor.extract(event);
        foundKeys.add(extractedKey);
      }
      if (!foundKeys.isEmpty()) {
        return foundKeys;
      } else {
        return null;
      }
    } else {
      // An unregistered type is treated as a hard failure here, unlike createAlert and
      // updateAlert, which log and return null.
      LOGGER.error("Received an event that could not be handled of type: " + eventType);
      throw new RuntimeException("Received an event that could not be handled of type: " + eventType);
    }
  }

  public AlertDto<?> createAlert(AlertingEvent<?> event) {
    ValidationUtils.checkNull(event);
    AlertIdentifierType type = event.getType();
    // Raw processor type, so the generic call below compiles without matching the event's payload
    // type.
    AlertDtoProcessor alertDtoProcessor = processors.get(type);
    if (alertDtoProcessor != null) {
      return createAlert(alertDtoProcessor, event);
    } else {
      LOGGER.error("Unable to create alert from event of type: " + type);
      return null;
    }
  }

  /**
   * The first call decides whether an alert should exist at all. For flow payloads its result is
   * discarded and the alert is built again from the rebuilt event, passing the same id so both
   * results share one alert id.
   */
  private <T extends EventPayload> AlertDto<T> createAlert(AlertDtoProcessor<T> alertDtoProcessor, AlertingEvent<T> event) {
    final UUID randomAlertId = UUID.randomUUID(); // We need to explicitly use this alert ID for linking purposes below.
    AlertDto<T> alertDto = alertDtoProcessor.createAlert(randomAlertId, event);
    if (alertDto != null && event.getPayload() instanceof FlowEventPayload) {
      // If we are storing the event with a flow key, we want to link the new alert with the new flow key payload -- but only if we wind up storing that new alert.
      return alertDtoProcessor.createAlert(randomAlertId, withApplicationNameAndWithoutDataRecord(event));
    } else {
      return alertDto;
    }
  }

  /**
   * Non-flow payloads pass through unchanged. For flow payloads, a new event is built with the
   * type, identifier id and severity carried over, and with the payload replaced by the result of
   * withApplicationNameAndWithoutDataRecord.
   */
  // Each flow payload returns its own type, so the rebuilt payload is still a T.
  @SuppressWarnings("unchecked")
  private <T extends EventPayload> AlertingEvent<T> withApplicationNameAndWithoutDataRecord(AlertingEvent<T> event) {
    EventPayload payload = event.getPayload();
    if (payload instanceof FlowEventPayload) {
      return new AlertingEventImpl<>(event.getType(), event.getIdentifierId(), event.getSeverity(), (T) ((FlowEventPayload) payload).withApplicationNameAndWithoutDataRecord(applicationNameExtractionService));
    } else {
      return event;
    }
  }

  /**
   * The processor is chosen by the stored alert's type rather than the event's type. The event is
   * rebuilt only when its payload is a flow payload; others pass through unchanged.
   */
  public AlertDto<?> updateAlert(AlertDto<?> alert, AlertingEvent<?> event) {
    ValidationUtils.checkNull(alert);
    ValidationUtils.checkNull(event);
    AlertIdentifierType type = alert.getType();
    AlertDtoProcessor alertDtoProcessor = processors.get(type);
    if (alertDtoProcessor != null) {
      return alertDtoProcessor.updateAlert(alert, withApplicationNameAndWithoutDataRecord(event));
    } else {
      LOGGER.error("Unable to update alert of type: " + type);
      return null;
    }
  }
}
