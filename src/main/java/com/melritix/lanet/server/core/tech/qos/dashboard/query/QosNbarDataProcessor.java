/*
 * Turns a stream of SNMP NBAR data records into average per-application bit rates on selected
 * interfaces, kept apart for inbound and outbound traffic. processDataRecord keeps the latest
 * counter sample for each application, interface and direction in lastStats. It feeds each rate
 * between consecutive samples into a per-key averager. handlePostProcessing then turns each
 * averager that received at least one rate into a QosNbarData entry, sorts and truncates each
 * direction's list, and stores both lists in the results object that getResult returns. All
 * records must go through processDataRecord before handlePostProcessing runs, and getResult holds
 * data only after that call.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosNbarDataProcessor extends AbstractQosDataProcessor {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Copied into every QosNbarData entry built in handlePostProcessing.
   */
  private final DeviceSerial serial;

  // for calculating bit rate necessary for determining utilization
  private Map<Integer, String> applicationIdToNameMap = new HashMap<>();
  private InterfaceOptionsManager interfaceOptionsManager;
  private Map<Integer, String> selectedIfIndexesMap;
  private Set<Integer> selectedIfIndexesSet;
  /**
   * Latest poll time and byte counter per key; inbound and outbound keys share this map, and a key
   * is first added together with a new empty averager for its direction.
   */
  private Map<QosNbarDataKey, DataValue<Long>> lastStats = new HashMap<>();
  /**
   * An averager whose count is still zero means only a baseline sample was seen for that key.
   */
  private Map<QosNbarDataKey, Aggregate<Float, Float>> inBitRateAveragerMap = new HashMap<>();
  private Map<QosNbarDataKey, Aggregate<Float, Float>> outBitRateAveragerMap = new HashMap<>();

  // used to store results
  private final int numResults;
  /**
   * Holds zero counts and empty lists until handlePostProcessing fills it.
   */
  private QosNbarQueryResultsDto results = new QosNbarQueryResultsDto();

  public QosNbarDataProcessor(DeviceSerial serial, InterfaceOptionsManager interfaceOptionsManager, QosNbarQueryProperties nbarQueryProperties) {
    this.serial = serial;
    this.numResults = nbarQueryProperties.getNumNbarResults();

    this.interfaceOptionsManager = interfaceOptionsManager;
    // Interface names and the selected index set are fetched once here; processDataRecord filters
    // on the set, and handlePostProcessing labels entries with the map.
    this.selectedIfIndexesMap = this.interfaceOptionsManager.getIfIndexToInterfaceNameMap();
    this.selectedIfIndexesSet = this.interfaceOptionsManager.getSelectedIfIndexes();
  }

  public void processDataRecord(DataRecord dr) {
    try {
      // Records without the outbound NBAR byte counter are ignored entirely.
      if (!dr.hasInfoElementId(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId())) {
        return;
      }

      Integer ifIndex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
      // Only interfaces in the selected set contribute; others are dropped before any state
      // changes.
      if (!this.selectedIfIndexesSet.contains(ifIndex)) {
        return;
      }

      Integer appId = dr.readFieldValue(SnmpInfoElements.APPLICATION_ID).getInt(0);
      // Each record yields two keys for the same application and interface, one per direction,
      // each with its own poll time and counter.
      QosNbarDataKey inboundKey = new QosNbarDataKey(appId, ifIndex, InterfaceDirection.INPUT);
      long currTime = dr.readFieldValue(SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME).getTime();
      Long currStat = dr.readFieldValue(SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES).getUnsignedValue();
      QosNbarDataKey outboundKey = new QosNbarDataKey(appId, ifIndex, InterfaceDirection.OUTPUT);
      long outCurrTime = dr.readFieldValue(SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME).getTime();
      Long outCurrStat = dr.readFieldValue(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES).getUnsignedValue();

      DataValue<Long> currDataValue = DataValue.make(currTime, currStat);
      DataValue<Long> currOutDataValue = DataValue.make(outCurrTime, outCurrStat);
      DataValue<Long> lastDataValue = lastStats.get(inboundKey);
      DataValue<Long> lastOutDataValue = lastStats.get(outboundKey);

      // A rate needs a stored sample in both directions; for example, a pair seen at three polls
      // gives two rates per direction, which are averaged later.
      if (lastDataValue != null && lastOutDataValue != null) {
        // add rate info to rate averaging functor
        try {
          // If a rate cannot be computed, only that direction's sample is skipped; the stored
          // baseline is still advanced below, so the next rate covers just the following interval.
          Float aveBitRate = SnmpStoreCalcUtils.getRate64(currDataValue, lastDataValue, 8);
          inBitRateAveragerMap.get(inboundKey).addElement(aveBitRate);
        } catch (ErrorWrapException e) {
          // rate could not be computed; skip this sample
        }
        try {
          Float aveOutBitRate = SnmpStoreCalcUtils.getRate64(currOutDataValue, lastOutDataValue, 8);
          outBitRateAveragerMap.get(outboundKey).addElement(aveOutBitRate);
        } catch (ErrorWrapException e) {
          // rate could not be computed; skip this sample
        }

        // just update stats if already in map
        lastStats.put(inboundKey, currDataValue);
        lastStats.put(outboundKey, currOutDataValue);
        return;
      }

      // update stats and new averaging functors
      if (lastDataValue == null) {
        lastStats.put(inboundKey, currDataValue);
        inBitRateAveragerMap.put(inboundKey, Aggregators.getAverageAggregator(Float.class).createAggregate());
      }
      if (lastOutDataValue == null) {
        lastStats.put(outboundKey, currOutDataValue);
        outBitRateAveragerMap.put(outboundKey, Aggregators.getAverageAggregator(Float.class).createAggregate());
      }
    } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
      LOGGER.error("An error occurred while trying to calculate an nbar average.", e);
    } catch (IllegalArgumentException e) {
      LOGGER.error("", e);
    }
  }

  public void handlePostProcessing() {
    // process results
    List<QosNbarData> unsortedInNbarData = new ArrayList<>();
    List<QosNbarData> unsortedOutNbarData = new ArrayList<>();

    // iterate over all rate keys and process averaged rate data
    for (QosNbarDataKey key : this.lastStats.keySet()) {
      try {
        // convert interface id to name
        Integer ifIndex = key.getIfIndex();
        String interfaceName = this.selectedIfIndexesMap.get(ifIndex);
        // A missing interface name falls back to the index as text, so index 7 becomes "7";
        // application names fall back to the id in the same way.
        if (interfaceName == null) {
          interfaceName = "" + ifIndex;
        }

        Integer applicationId = key.getApplicationId();
        String applicationName = this.applicationIdToNameMap.get(applicationId);
        if (applicationName == null) {
          applicationName = "" + applicationId;
        }

        InterfaceDirection direction = key.getDirection();

        if (this.inBitRateAveragerMap.containsKey(key)) {
          float aveBitRate = ensureFloat(this.inBitRateAveragerMap.get(key).getAggregate());
          // Averagers that never received a rate, because the key had a single sample or every
          // rate computation failed, have count zero and are left out.
          if (ensureAggregate(this.inBitRateAveragerMap.get(key)).getCount() > 0) {
            unsortedInNbarData.add(new QosNbarData(this.serial, interfaceName, applicationId, applicationName, this.applicationIdToNameMap, direction, aveBitRate));
          }
        }
        if (this.outBitRateAveragerMap.containsKey(key)) {
          float aveBitRate = ensureFloat(this.outBitRateAveragerMap.get(key).getAggregate());
          if (ensureAggregate(this.outBitRateAveragerMap.get(key)).getCount() > 0) {
            unsortedOutNbarData.add(new QosNbarData(this.serial, interfaceName, applicationId, applicationName, this.applicationIdToNameMap, direction, aveBitRate));
          }
        }
      } catch (Exception e) {
        // catch errors on a per key basis, so as to not error out the full request
        LOGGER.error("", e);
      }
    }

    // sort and truncate nbar data lists before adding to result
    long totalInKeyCount = unsortedInNbarData.size();
    long totalOutKeyCount = unsortedOutNbarData.size();
    this.results.setTotalKeyCount(InterfaceDirection.INPUT, totalInKeyCount);
    this.results.setTotalKeyCount(InterfaceDirection.OUTPUT, totalOutKeyCount);
    this.results.setNbarData(InterfaceDirection.INPUT, sortAndTruncateNbarData(unsortedInNbarData, this.numResults));
    this.results.setNbarData(InterfaceDirection.OUTPUT, sortAndTruncateNbarData(unsortedOutNbarData, this.numResults));
  }

  /**
   * Returns the same instance on every call, so a reference taken before handlePostProcessing
   * reflects its updates.
   */
  public QosNbarQueryResultsDto getResult() {
    return this.results;
  }
}
