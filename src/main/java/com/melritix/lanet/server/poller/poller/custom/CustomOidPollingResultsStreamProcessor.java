/*
 * Turns raw per-device SNMP OID poll results into processed values according to the current custom
 * OID configuration, then passes each batch to registered listeners. Each device serial gets its
 * own processor, created on first use and kept in a concurrent map. Each device processor keeps
 * one per-OID processor that remembers the previous result, so delta and rate styles can compare
 * consecutive polls. The configuration is fetched from the configuration manager on every call, so
 * a change takes effect on the next batch. shutdown drops all remembered state.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomOidPollingResultsStreamProcessor {

  private final static Logger LOGGER = LogManager.getLogger();

  private final NodeCustomOidPollingConfigurationManager configurationManager;

  /**
   * Holds one entry per device serial seen by process. computeIfAbsent on the ConcurrentHashMap
   * gives concurrent callers for the same serial the same processor, and that processor's
   * synchronized methods then serialize their work.
   */
  private final Map<DeviceSerial, SingleDeviceOidResultProcessor> deviceSerialDeviceResultProcessorMap = new ConcurrentHashMap<>();

  private final EventDispatcher<SingleDeviceProcessedOidPollResultsListener> eventDispatcher =
    new EventDispatcher<>(SingleDeviceProcessedOidPollResultsListener.class);

  public CustomOidPollingResultsStreamProcessor(NodeCustomOidPollingConfigurationManager configurationManager) {
    ValidationUtils.checkNull(configurationManager);
    this.configurationManager = configurationManager;
  }

  //Only the first result for each OID in the list is processed.
  public SingleDeviceProcessedOidPollResults process(SingleDeviceOidPollResults results) {
    SingleDeviceOidResultProcessor singleDeviceOidResultProcessor =
      deviceSerialDeviceResultProcessorMap.computeIfAbsent(results.getDeviceSerial(),
        deviceSerial -> new SingleDeviceOidResultProcessor(deviceSerial));
    SingleDeviceProcessedOidPollResults singleDeviceProcessedOidPollResults = singleDeviceOidResultProcessor.process(results.getResults());
    if(singleDeviceProcessedOidPollResults != null) {
      // Listeners get the same object that is returned to the caller. The device processor builds
      // a new result each time, so listeners are notified for every batch, even one with no
      // processed OIDs.
      eventDispatcher.getDispatchingProxy().handleResults(singleDeviceProcessedOidPollResults);
    }
    return singleDeviceProcessedOidPollResults;
  }

  /**
   * After this, a later process call creates fresh processors, so delta and rate processing
   * restart with no previous result for every OID.
   */
  public void shutdown() {
    for(SingleDeviceOidResultProcessor singleDeviceOidResultProcessor : deviceSerialDeviceResultProcessorMap.values()) {
      singleDeviceOidResultProcessor.shutdown();
    }
    deviceSerialDeviceResultProcessorMap.clear();
  }

  //Administered members.

  public void addListener(CustomOidPollingResultsStreamProcessor.SingleDeviceProcessedOidPollResultsListener listener) {
    ValidationUtils.checkNull(listener);
    eventDispatcher.addListener(listener);
  }

  public void removeListener(CustomOidPollingResultsStreamProcessor.SingleDeviceProcessedOidPollResultsListener listener) {
    ValidationUtils.checkNull(listener);
    eventDispatcher.removeListener(listener);
  }

  //Nested classes.

  private class SingleDeviceOidResultProcessor {
    private final DeviceSerial deviceSerial;
    /**
     * Per-OID processors persist across batches, and this map is only touched inside this
     * instance's synchronized methods.
     */
    private final Map<Oid, SingleOidResultProcessor> oidResultProcessorMap = new HashMap<>();

    private SingleDeviceOidResultProcessor(DeviceSerial deviceSerial) {
      ValidationUtils.checkNull(deviceSerial);
      this.deviceSerial = deviceSerial;
    }

    //Implementation notes: Synchronization is performed in this class so it can be multi-threaded. (Example use case. Threads processing processing results from different devices.)
    // Obviously multiple calls to same device's SingleDeviceOidResultProcessor instance must be synchronized. Also, some state data per device is
    // synchronized to simplify access across different results come from the same device.
    public synchronized SingleDeviceProcessedOidPollResults process(List<OidPollResultImpl> results) {
      ValidationUtils.checkNull(results);
      List<ProcessedOid> allProcessedOids = new ArrayList<>();
      Set<Oid> visitedOids = new HashSet<>();
      CustomOidPollingConfiguration configuration = configurationManager.getConfiguration();
      Map<Oid, List<SingleOidConfiguration>> oidToConfigurations;
      if(configuration != null) {
        // Groups configurations by their OID. For example, [A/DELTA, A/RATE, B/NONE] becomes
        // A→[DELTA, RATE] and B→[NONE]. The grouping is rebuilt each batch from whatever
        // configuration is current.
        oidToConfigurations = configuration.getOidConfigurationList().stream().collect(Collectors.groupingBy(SingleOidConfiguration::getValue));
      } else {
        // With no configuration every OID gets an empty list, so nothing is emitted, but each
        // OID's previous result is still recorded for later delta and rate work.
        oidToConfigurations = Collections.emptyMap();
      }
      for(OidPollResultImpl result : results) {
        Oid oid = result.getOid();
        if(visitedOids.contains(oid)){
          continue;
        }
        // A processor is created even for OIDs with no matching configuration, so history is kept
        // from the first poll. Example: the batch [A=5, B=7, A=9] processes A with 5 and B with 7,
        // skips the second A, and leaves 5 as A's previous result.
        SingleOidResultProcessor singleOidResultProcessor = oidResultProcessorMap.computeIfAbsent(oid, SingleOidResultProcessor::new);
        List<SingleOidConfiguration> matchingConfigurations = oidToConfigurations.getOrDefault(oid, Collections.emptyList());
        List<ProcessedOid> processedResults = singleOidResultProcessor.process(result, matchingConfigurations);
        if(processedResults != null) {
          allProcessedOids.addAll(processedResults);
        }
        visitedOids.add(oid);
      }
      return new SingleDeviceProcessedOidPollResults(deviceSerial, allProcessedOids);
    }

    public synchronized void shutdown() {
      oidResultProcessorMap.clear();
    }
  }

  /**
   * Holds the last result for one OID and applies each configured processing style to a new result
   * relative to it.
   */
  private static class SingleOidResultProcessor {
    private final Oid oid;
    /**
     * Maps each processing type to a stateless function of the previous and current result. A type
     * missing from this map is logged and skipped.
     */
    private static final Map<OidResultProcessingType, OidSpecificResultProcessor>
      PROCESSOR_MAP;
    static {
      ImmutableMapBuilder<OidResultProcessingType, OidSpecificResultProcessor> builder = new ImmutableMapBuilder<>();
      builder.put(OidResultProcessingType.NONE, (OidSpecificResultProcessor)CustomOidPollResultProcessingUtils::noProcessing);
      builder.put(OidResultProcessingType.DELTA, (OidSpecificResultProcessor)CustomOidPollResultProcessingUtils::processDelta);
      builder.put(OidResultProcessingType.RATE, (OidSpecificResultProcessor)CustomOidPollResultProcessingUtils::processRate);
      PROCESSOR_MAP = builder.freeze();
    }

    /**
     * Null until the first process call for this OID that passes the OID check.
     */
    private OidPollResultImpl previousResult;

    SingleOidResultProcessor(Oid oid) {
      ValidationUtils.checkNull(oid);
      this.oid = oid;
    }

    public synchronized List<ProcessedOid> process(OidPollResultImpl result, List<SingleOidConfiguration> configurations) {
      ValidationUtils.checkNull(result);
      ValidationUtils.checkNull(configurations);
      List<ProcessedOid> processedOids = new ArrayList<>();
      // A result for another OID is ignored: the method returns an empty list and leaves
      // previousResult unchanged.
      if(! oid.equals(result.getOid())) {
        return processedOids;
      }

      // Each processing type is computed once per result, so two configurations that share DELTA
      // but use different converters reuse one delta value. If the computation yields null,
      // computeIfAbsent stores nothing, and the next configuration of that type tries again.
      Map<OidResultProcessingType, Number> processedCache = new HashMap<>();

      for (SingleOidConfiguration singleOidConfiguration : configurations) {
        final OidResultProcessingType processingType = singleOidConfiguration.getProcessingType();
        Number processedValue = processedCache.computeIfAbsent(processingType, (OidResultProcessingType oidResultProcessingType) -> {
          try {
            OidSpecificResultProcessor oidSpecificResultProcessor = PROCESSOR_MAP.get(processingType);
            if (oidSpecificResultProcessor != null) {
              return oidSpecificResultProcessor.process(previousResult, result);
            } else {
              LOGGER.error("No processor found for type " + processingType);
            }
          } catch (Exception e) {
            // The exception is caught so one failing configuration does not stop the others. Its
            // value becomes null and is skipped below.
            LOGGER.error("Unable to process value for " + oid.format() + " with configuration " + singleOidConfiguration);
          }
          return null;
        });

        if(processedValue == null) {
          continue;
        }

        // The converter is built from each configuration, so the same raw value can give different
        // outputs per configuration. A null conversion drops only that entry.
        Number processedConvertedValue = CustomOidPollResultProcessingUtils.createConverter(singleOidConfiguration).apply(processedValue);
        if (processedConvertedValue != null) {
          processedOids.add(new ProcessedOid(result, processedConvertedValue, processingType));
        }
      }
      // Clear cache
      processedCache.clear();

      // Updated after all configurations run, even when none matched or all failed, so the next
      // call's delta or rate uses this poll.
      previousResult = result;
      return processedOids;
    }
  }

  /**
   * Implemented by the method references registered in PROCESSOR_MAP.
   */
  @FunctionalInterface
  interface OidSpecificResultProcessor {

    //Returns null if can't compute result. Existence of null return value forces clients to perform null check.
    //Implementation notes: The two parameters are necessary to be able to handle all processing styles with a consistent
    // interface. Processing styles such as rate and delta require the previous value to compute the new
    // value. Abstracting it this way allows this method to hold no state.
    Number process(OidPollResult previousResult, @Nonnull OidPollResult result);
  }

  /**
   * Receives each batch produced by process through the event dispatcher; register it with
   * addListener.
   */
  public interface SingleDeviceProcessedOidPollResultsListener {
    void handleResults(@Nonnull SingleDeviceProcessedOidPollResults results);
  }
}
