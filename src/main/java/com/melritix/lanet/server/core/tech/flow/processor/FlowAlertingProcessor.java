/*
 * Base for consumers of raw flow packets that evaluate alert triggers and raise alerts through an
 * AlertsManager. Each instance holds its own alert checker, device cache and trigger-id-to-matcher
 * map. Subclasses read identifier values with updateIdentifierInfoElements, test samples with
 * isAlert, and report with generateAlert; resetIdentifierCheck must be called before identifiers
 * can be read from another record. Two static caches are shared by every instance: identifier
 * element lists per template, and data record builders per template and trigger. removeTemplate
 * drops the entries of both caches for a template.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementValueWrapper;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.alert.store.NetflowDataRecordBuilderIdentifier;
import com.melritix.lanet.server.core.tech.alert.store.NetflowTemplateIdentifier;
import com.melritix.lanet.server.core.tech.alert.store.TemplateIdentifier;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A flow alerting processor.
 */
public abstract class FlowAlertingProcessor implements Consumer<RawFlowPacket> {
  private final AlertsManager alertsManager;
  private final ImmutableList<TriggerId> triggerIds;

  /**
   * Static, so every processor instance shares it, which is why it is a concurrent map; keyed by
   * exporter, template id, ports, source id and flow version.
   */
  private static final Map<TemplateIdentifier, List<InfoElement<?>>> identifierMap = new ConcurrentHashMap<>();
  /**
   * Two levels: first template plus trigger, then the ordered list of element ids, leading to a
   * cached builder.
   */
  private static final Map<NetflowTemplateIdentifier, Map<NetflowDataRecordBuilderIdentifier, DataRecordBuilder>> netflowDrbMap = new ConcurrentHashMap<>();

  /**
   * Refilled by updateIdentifierInfoElements; getIdentifierInfoElements hands out this live list,
   * not a copy.
   */
  private final List<InfoElementValueWrapper> identifierInfoElements = new ArrayList<>();
  private final AlertingProcessorDeviceCache alertingDeviceCache;
  private final AlertsManagerImpl.AlertChecker alertChecker;

  /**
   * Once true, updateIdentifierInfoElements does nothing until resetIdentifierCheck clears it.
   */
  private boolean identifierChecked = false;

  private final Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap;

  public FlowAlertingProcessor(AlertsManager alertsManager, List<TriggerId> triggerIds,
                               AlertingProcessorDeviceCache alertingDeviceCache, Map<TriggerId, FlowAlertProcessingTriggerConfigMatcher> processMap) {
    if (alertsManager == null) {
      throw new IllegalArgumentException("alertsManager is null");
    }
    if (triggerIds == null) {
      throw new IllegalArgumentException("triggerIds is null");
    }
    if (alertingDeviceCache == null) {
      throw new IllegalArgumentException("alertingDeviceCache is null");
    }
    if (processMap == null) {
      throw new IllegalArgumentException("processMap is null");
    }

    this.alertsManager = alertsManager;
    this.triggerIds = CollectionUtils.toImmutableList(triggerIds);
    // One checker is created per processor and reused by both isAlert overloads.
    this.alertChecker = alertsManager.createAlertChecker();
    this.alertingDeviceCache = alertingDeviceCache;
    // Kept by reference, not copied, so getMatcher sees later changes to the caller's map.
    this.processMap = processMap;
  }

  public FlowAlertProcessingTriggerConfigMatcher getMatcher(TriggerId triggerId) {
    return processMap.get(triggerId);
  }

  public ImmutableList<TriggerId> getTriggerIds() {
    return triggerIds;
  }

  protected Pair<String, Ipv4Address> getDeviceNameAndAddress(ExporterId exporterId) {
    if (exporterId == null) {
      throw new IllegalArgumentException("exporterId is null");
    }
    return alertingDeviceCache.getNameAndAddress(exporterId);
  }

  /**
   * Wraps details as a list (empty when none are passed) and sends the alert to the manager. It
   * returns the same object it sent; config and descriptor are not null-checked.
   */
  protected AlertData generateAlert(TriggerId triggerId,
                                    TriggerConfig triggerConfig,
                                    TriggerDescriptor triggerDescriptor,
                                    AlertDirection direction,
                                    DataRecord alertRecord,
                                    Object... details) {
    if (triggerId == null) {
      throw new IllegalArgumentException("triggerId is null");
    }

    AlertDataImpl alertData =
        new AlertDataImpl(triggerId, direction, triggerConfig, triggerDescriptor, alertRecord, Arrays.asList(details));

    alertsManager.generateAlert(alertData);
    return alertData;
  }

  public AlertsManager getAlertManager() {
    return alertsManager;
  }

  /**
   * Wraps the single record in a one-element list, because the manager takes a list.
   */
  void updateOptionsRecord(DataRecord optionsRecord) {
    ValidationUtils.checkNull(optionsRecord);
    alertsManager.updateOptionsRecords(Arrays.asList(optionsRecord));
  }

  /**
   * Runs at most once per reset. For example, if two records arrive before resetIdentifierCheck,
   * the second call returns at once, so the identifiers come from the first record. The element
   * list for the template is built on the first use and then reused by all instances.
   */
  protected void updateIdentifierInfoElements(DataRecord dr, ExporterId exporterId, int templateId, int srcPort, int dstPort, Integer sourceId, FlowVersion flowVersion) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
    if (!identifierChecked) {
      identifierChecked = true;
      TemplateIdentifier templateIdentifier = new TemplateIdentifier(exporterId, templateId, srcPort, dstPort, sourceId, flowVersion);
      List<InfoElement<?>> infoElementsToRead = identifierMap.get(templateIdentifier);
      if (infoElementsToRead == null) {
        infoElementsToRead = new ArrayList<>();
        AlertFlexRecordHelper.getIdentifierInfoElements(dr, infoElementsToRead, flowVersion);
        identifierMap.put(templateIdentifier, infoElementsToRead);
      }

      // Clears the list first so values from the previous record do not remain among the new ones.
      identifierInfoElements.clear();
      AlertFlexRecordHelper.readIdentifierInfoElements(dr, infoElementsToRead, identifierInfoElements, flowVersion);
    }
  }

  protected void resetIdentifierCheck() {
    this.identifierChecked = false;
  }

  protected boolean isAlert(TriggerId triggerId, Object sample) {
    return alertChecker.isAlert(triggerId, sample);
  }

  protected boolean isAlert(TriggerConfig config, TriggerDescriptor descriptor, Object sample) {
    return alertChecker.isAlert(config, descriptor, sample);
  }

  protected List<InfoElementValueWrapper> getIdentifierInfoElements() {
    return identifierInfoElements;
  }

  protected DataRecordBuilder getSequentialDataRecordBuilder(List<InfoElementId> orderedInfoElementIds, List<InfoElementValueWrapper> orderedInfoElementsList,
                                                             boolean isOptionsRecord, ExporterId exporterId, int templateId, int srcPort, int dstPort, Integer sourceId, FlowVersion flowVersion, Triggers trigger) {
    // Null becomes -1 so the keys match those that removeTemplate builds, since it maps null to -1
    // too.
    if (sourceId == null) {
      sourceId = -1;
    }

    NetflowTemplateIdentifier netflowTemplateIdentifier = new NetflowTemplateIdentifier(exporterId, templateId, srcPort, dstPort, sourceId, flowVersion, trigger);
    Map<NetflowDataRecordBuilderIdentifier, DataRecordBuilder> drbMap = netflowDrbMap.get(netflowTemplateIdentifier);
    if (drbMap == null) {
      // Plain get on the common path; computeIfAbsent on a miss keeps a single inner map per key
      // even when callers race.
      drbMap = netflowDrbMap.computeIfAbsent(netflowTemplateIdentifier, k -> new ConcurrentHashMap<>());
    }

    // The key includes the ordered element ids, so a different set or order of fields gets its own
    // builder.
    NetflowDataRecordBuilderIdentifier netflowDrbIdentifier = new NetflowDataRecordBuilderIdentifier(netflowTemplateIdentifier, orderedInfoElementIds);
    DataRecordBuilder drb = drbMap.get(netflowDrbIdentifier);
    if (drb == null) {
      drb = drbMap.computeIfAbsent(netflowDrbIdentifier,
          k -> AlertFlexRecordHelper.createSequentialDataRecordBuilder(4999, orderedInfoElementsList, isOptionsRecord));
    }

    return drb;
  }

  /**
   * Acts only on NetFlow v9 and IPFIX and does nothing for other versions. The builder cache is
   * keyed per trigger, so every Triggers value is removed.
   */
  protected void removeTemplate(Template template, ExporterId exporterId, int srcPort, int dstPort, Integer sourceId, FlowVersion flowVersion) {
    if (flowVersion == FlowVersion.NETFLOW_V9 || flowVersion == FlowVersion.IPFIX) {
      TemplateIdentifier templateIdentifier = new TemplateIdentifier(exporterId, template.getTemplateId(), srcPort, dstPort, sourceId, flowVersion);
      identifierMap.remove(templateIdentifier);

      for (Triggers trigger : Triggers.values()) {
        NetflowTemplateIdentifier netflowTemplateIdentifier = new NetflowTemplateIdentifier(exporterId, template.getTemplateId(), srcPort, dstPort, sourceId == null ? -1 : sourceId, flowVersion, trigger);
        netflowDrbMap.remove(netflowTemplateIdentifier);
      }
    }
  }

  /**
   * Accepts only positive values other than the all-ones 32-bit value: null, 0, -3 and 0xFFFFFFFF
   * give false, and 5 gives true.
   */
  protected boolean isValidLongValue(Long value) {
    if (value == null) {
      return false;
    }
    long longValue = value;
    return 0xFFFFFFFFL != longValue && longValue > 0;
  }

  /**
   * Rejects only null, 0xFFFFFFFF and 0xFFFF; zero and negative values pass, so 0 gives true.
   */
  protected boolean isValidPacketPercentageLongValue(Long value) {
    if (value == null || value == 0xFFFFFFFFL || value == 0xFFFFL) {
      return false;
    }
    return true;
  }
}
