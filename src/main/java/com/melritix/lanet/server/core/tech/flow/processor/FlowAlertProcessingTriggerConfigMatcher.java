package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Matches the specified data record to a given trigger configuration.
 */
public class FlowAlertProcessingTriggerConfigMatcher {

  /**
   * Log arguments are passed as suppliers, so trigger ID strings are built only when debug logging
   * is on.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Null when the default config is disabled, so a match with no filter hit returns a null config
   * and descriptor.
   */
  private TriggerConfig defaultTriggerConfig;
  private TriggerDescriptor defaultTriggerDiscriptor;

  /**
   * A key with a null interface index is a device-level entry; a non-null index ties the entry to
   * one interface of that exporter.
   */
  private final Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> filterKeyToTriggerInfo = new HashMap<>();

  private final AtomicBoolean hasFilteredTriggerConfigs = new AtomicBoolean();

  /**
   * Constructor.
   *
   * @param triggerId               - a trigger ID
   * @param defaultTriggerConfig    - a trigger config for default configuration
   * @param defaultTriggerDiscriptor - a trigger descriptor for default configuration
   * @param filterKeyToTriggerInfo  - a map of key to trigger and descriptor pairs
   */
  public FlowAlertProcessingTriggerConfigMatcher(TriggerId triggerId,
                                                 TriggerConfig defaultTriggerConfig,
                                                 TriggerDescriptor defaultTriggerDiscriptor,
                                                 Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> filterKeyToTriggerInfo) {

    if (defaultTriggerConfig.isEnabled()) {
      this.defaultTriggerConfig = defaultTriggerConfig;
      this.defaultTriggerDiscriptor = defaultTriggerDiscriptor;
      LOGGER.debug("{}: default enabled", new Supplier[]{() -> triggerId.getIdString()});
    } else {
      this.defaultTriggerConfig = null;
      this.defaultTriggerDiscriptor = null;
      LOGGER.debug("{}: default disabled", new Supplier[]{() -> triggerId.getIdString()});
    }

    this.filterKeyToTriggerInfo.putAll(filterKeyToTriggerInfo);
    // Computed once here; the map is never changed after construction, so match can skip the
    // lookups entirely when it is empty.
    hasFilteredTriggerConfigs.set(this.filterKeyToTriggerInfo.size() > 0);

    LOGGER.debug(() -> triggerId.getIdString() + " - filterKeys:  " + (filterKeyToTriggerInfo.size()));
  }

  /**
   * Processes the specified record.
   *
   * @param dataRecord                 - a data record
   * @param inputInterface             - the input interface
   * @param outputInterface            - the output interface
   * @param inputInterfaceInfoElement  - the input interface info element
   * @param outputInterfaceInfoElement - the output interface info element
   * @return the matched trigger config and descriptor with the resolved interfaces
   * @throws InvalidDataException if the data is invalid
   */
  public FlowAlertProcessingTriggerConfigMatcherMetaData match(DataRecord dataRecord,
                                                               UnsignedInteger inputInterface,
                                                               UnsignedInteger outputInterface,
                                                               InfoElement<UnsignedInteger> inputInterfaceInfoElement,
                                                               InfoElement<UnsignedInteger> outputInterfaceInfoElement) throws InvalidDataException {

    // Is there a triggerConfig filter?
    if (!hasFilteredTriggerConfigs.get()) {
      // There are no filtered triggerConfigs for this triggerId
      return new FlowAlertProcessingTriggerConfigMatcherMetaData(defaultTriggerConfig, defaultTriggerDiscriptor, inputInterface, outputInterface);
    }

    TriggerConfig triggerConfig = null;
    TriggerDescriptor triggerDescriptor = null;

    // The type of the filterKeyToTriggerInfo map is Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>>
    // where:
    //    key         is Pair<ExporterId, Integer>
    //                   ExporterId is a unique device id
    //                   Integer is the interface index or null for device level triggers
    //
    //    value       is a Pair<TriggerConfig, TriggerDescriptor> which is the set of trigger settings


    // Try the "device" filter
    ExporterId exporterId = dataRecord.getExporterId();
    // The device-level entry is checked first and wins over any interface-specific entry for the
    // same exporter.
    Pair<TriggerConfig, TriggerDescriptor> pair = filterKeyToTriggerInfo.get(ImmutablePair.makePair(exporterId, null));
    if (pair != null) {
      triggerConfig = pair.getFirst();
      triggerDescriptor = pair.getSecond();
    }

    if (triggerConfig == null) {

      // Try the "device and output interface" filter
      if (outputInterface == null) {
        // Read from the record only when the caller did not supply it; the value read is returned
        // in the result so the caller need not read it again.
        outputInterface = dataRecord.readFieldValueOrNull(outputInterfaceInfoElement);
      }

      if (outputInterface != null) {
        // Output interface is tried before input, so if both interfaces have entries the output
        // one wins.
        pair = filterKeyToTriggerInfo.get(ImmutablePair.makePair(exporterId, outputInterface.intValue()));
        if (pair != null) {
          triggerConfig = pair.getFirst();
          triggerDescriptor = pair.getSecond();
        }
      }

      // Try the "device and input interface" filter
      if (triggerConfig == null && inputInterface == null) {
        // Skipped once the output interface matched, so in that case a caller-omitted input
        // interface stays null in the result.
        inputInterface = dataRecord.readFieldValueOrNull(inputInterfaceInfoElement);
      }

      if (triggerConfig == null && inputInterface != null) {
        pair = filterKeyToTriggerInfo.get(ImmutablePair.makePair(exporterId, inputInterface.intValue()));
        if (pair != null) {
          triggerConfig = pair.getFirst();
          triggerDescriptor = pair.getSecond();
        }
      }
    }

    // If no filter matched, use the default
    if (triggerConfig == null) {
      // May still be null when the default config was disabled at construction.
      triggerConfig = defaultTriggerConfig;
      triggerDescriptor = defaultTriggerDiscriptor;
    }

    return new FlowAlertProcessingTriggerConfigMatcherMetaData(triggerConfig, triggerDescriptor, inputInterface, outputInterface);
  }


}
