/*
 * Static helpers for SNMP store processing. They build interface option managers and ifIndex
 * lookups from the historical device info service, and collect application id-to-name pairs from
 * NBAR options records in the flow store. They also map flag values to directions and booleans,
 * and turn two counter samples into a scaled rate. The DataValue overloads unpack each sample's
 * value and time and hand them to the long-based rate methods, which delegate to DataUtil and turn
 * its error result into an ErrorWrapException.
 */
package com.melritix.lanet.server.core.tech.snmp.store;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.poller.util.DataUtil;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SnmpStoreCalcUtils {

  public static InterfaceOptionsManager getInterfaceOptions(
    HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager,
    DeviceSerial serial, boolean isHistorical) {
    return InterfaceOptionsManager.createInterfaceOptionsManager(
      historicalDeviceInfoService, configManager, serial, isHistorical);
  }

  public static Integer getIfIndex(HistoricalDeviceInfoService historicalDeviceInfoService, DeviceSerial serial, String interfaceName) {
    InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(serial);
    // The map's result for the name is returned unchanged, so callers see whatever the map gives
    // for an unknown interface name.
    Integer ifIndex = interfaceInfoMap.getIndexFromInterfaceName(interfaceName);
    return ifIndex;
  }

  public static Map<Integer, String> getApplicationIdToNameMap(FlowStore snmpStore, DeviceSerial serial, long start,
      long end) {
    Map<Integer, String> appIdToName = new HashMap<>();
    // The query covers only this one serial over the start to end window; try-with-resources
    // closes the iterator even if the loop throws.
    try (ResourceIterator<DataRecord> optionsIter = SnmpStoreQueryUtil.queryNbarOptionsRecord(snmpStore, Arrays.asList(serial), start, end)) {
      while (optionsIter.hasNext()) {
        DataRecord dr = optionsIter.next();
        // A record that lacks either field or holds invalid data is skipped silently, and the loop
        // moves on to the next record.
        try {
          // Only the first element of the application id field is used.
          Integer appId = dr.readFieldValue(SnmpInfoElements.APPLICATION_ID).getInt(0);
          String appName = dr.readFieldValue(SnmpInfoElements.APPLICATION_NAME);
          // The first name seen for an id wins and later records with the same id are ignored, so
          // the result depends on record order.
          if (appIdToName.containsKey(appId)) {
            continue;
          }

          appIdToName.put(appId, appName.trim());
        } catch (InvalidDataException | NoSuchFieldException ignored) {
        }
      }
    }

    return appIdToName;
  }

  // Take care if direction is ever populated with something other than 0 or 1
  public static InterfaceDirection getDirection(byte byteDirection) {
    // Every nonzero byte, for example 2 or -1, maps to OUTPUT.
    return (byteDirection == 0) ? InterfaceDirection.INPUT : InterfaceDirection.OUTPUT;
  }

  public static boolean pollingStarted(Integer pollValue) {
    // Comparing the Integer with 1 unboxes it, so a null argument throws NullPointerException; any
    // value other than 1 gives false.
    return pollValue == 1;
  }

  public static boolean policyRemoved(Integer removedValue) {
    // Same rule as pollingStarted: only 1 is true, and null throws on unboxing.
    return removedValue == 1;
  }

  public static float getRate32(
    long currentValue,
    long previousValue,
    long currentTime,
    long previousTime,
    int multiplier) throws ErrorWrapException {
    float rate = DataUtil.getRate32(currentValue, previousValue, currentTime, previousTime);
    if (rate == -1) { // -1 means error
      // The message lists both samples in previous-to-current order, which makes the failing pair
      // visible in logs.
      throw new ErrorWrapException(String
        .format("Error Wrap (prev --> curr): Values: %d --> %d, Times: %d --> %d", previousValue, currentValue,
          previousTime, currentTime));
    }

    // A multiplier below 1 is treated as 1, so 0 or -5 leave the rate unscaled, while 8 turns a
    // rate of 125 into 1000.
    multiplier = (multiplier < 1) ? 1 : multiplier;

    return rate * multiplier;
  }

  public static float getRate32(
    DataValue<Long> currentValue,
    DataValue<Long> lastValue,
    int multiplier) throws ErrorWrapException {
    // Value and time come from each sample, with the current sample passed first and the last
    // sample second.
    return SnmpStoreCalcUtils.getRate32(currentValue.getValue(), lastValue.getValue(), currentValue.getTime(),
      lastValue.getTime(), multiplier);
  }

  public static float getRate64(
    long currentValue,
    long previousValue,
    long currentTime,
    long previousTime,
    int multiplier) throws ErrorWrapException {
    // Uses the 64-bit counter calculation; the error check and multiplier clamp match getRate32.
    float rate = DataUtil.getRate64(currentValue, previousValue, currentTime, previousTime);
    if (rate == -1) { // -1 means error
      throw new ErrorWrapException(String
        .format("Error Wrap (prev --> curr): Values: %d --> %d, Times: %d --> %d", previousValue, currentValue,
          previousTime, currentTime));
    }
    multiplier = (multiplier < 1) ? 1 : multiplier;

    return rate * multiplier;
  }

  public static float getRate64(
    DataValue<Long> currentValue,
    DataValue<Long> lastValue,
    int multiplier) throws ErrorWrapException {
    return SnmpStoreCalcUtils.getRate64(currentValue.getValue(), lastValue.getValue(), currentValue.getTime(),
      lastValue.getTime(), multiplier);
  }

  public static float getKbpsRate(DataValue<Long> currentValue, DataValue<Long> lastValue)
    throws ErrorWrapException {
    return SnmpStoreCalcUtils
      .getKbpsRate(currentValue.getValue(), lastValue.getValue(), currentValue.getTime(), lastValue.getTime());
  }

  protected static float getKbpsRate(
    long currentValue,
    long previousValue,
    long currentTime,
    long previousTime)
      throws ErrorWrapException {
    // Always uses the 64-bit calculation with a fixed multiplier of 8, for example a rate of 125
    // becomes 1000.
    return getRate64(currentValue, previousValue, currentTime, previousTime, 8);
  }
}
