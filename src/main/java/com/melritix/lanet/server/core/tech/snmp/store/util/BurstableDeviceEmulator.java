/*
 * Builds a synthetic fleet of devices from two counts and produces packet generators plus WAN
 * lookup maps for it. The constructor creates the serial list and one interface index list that
 * every device shares. createGenerators gives each device a device-level generator and an
 * interface-level generator that share its exporter id. The two getWan* methods pick the same
 * evenly spaced subset of serials. One returns site data and the other returns empty tag sets,
 * each keyed by interface 0.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.qos.SiteInterfaceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BurstableDeviceEmulator {

  private final List<DeviceSerial> serials;
  private final List<Integer> interfaces;

  public BurstableDeviceEmulator(final int deviceCount,
                                 final int avgInterfaceCount) {
    ImmutableListBuilder<DeviceSerial> serialListBuilder = new ImmutableListBuilder<>(deviceCount);
    for (int deviceIndex = 0; deviceIndex < deviceCount; deviceIndex++) {
      // Serials are zero-padded to three digits, for example index 7 becomes serial007; indices of
      // 1000 and above simply grow wider.
      DeviceSerial deviceSerial = new DeviceSerial(String.format("serial%03d", deviceIndex));
      serialListBuilder.add(deviceSerial);
    }
    serials = serialListBuilder.freeze();
    ImmutableListBuilder<Integer> interfaceBuilder = new ImmutableListBuilder<>();
    // Despite the average name, every device gets exactly the indices 0 through
    // avgInterfaceCount-1.
    for (int i = 0; i < avgInterfaceCount; i++) {
      interfaceBuilder.add(i);
    }
    interfaces = interfaceBuilder.freeze();
  }

  /**
   * Returns two generators per device, device first and then interface, so 5 devices yield 10
   * builders all starting at the same time and period.
   */
  public List<SnmpPacketBuilder> createGenerators(final long startTimeMillis,
                                                  final long pollingPeriodMillis) {
    List<SnmpPacketBuilder> packetBuilders = new ArrayList<>();
    for (DeviceSerial deviceSerial : serials) {
      packetBuilders.addAll(createPacketBuilders(deviceSerial, interfaces, startTimeMillis, pollingPeriodMillis));
    }
    return packetBuilders;
  }

  private static List<SnmpPacketBuilder> createPacketBuilders(final DeviceSerial deviceSerial,
                                                              final List<Integer> interfaces,
                                                              final long startTime,
                                                              final long pollPeriodMillis) {
    List<SnmpPacketBuilder> packetBuilders = new ArrayList<>();
    ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);
    packetBuilders.add(new DeviceDataRecordGenerator(exporterId, startTime, pollPeriodMillis));
    packetBuilders.add(new InterfaceDataRecordGenerator(exporterId, interfaces, startTime, pollPeriodMillis));
    return packetBuilders;
  }

  /**
   * wanDevices must be positive, because zero makes the division throw ArithmeticException. The
   * step is serials / wanDevices, and at least 1. With 10 serials and 3 WAN devices the step is 3,
   * picking indices 0, 3 and 6 before the size check stops the loop. With 4 serials and 10 WAN
   * devices the step becomes 1 and all 4 are picked.
   */
  public Map<DeviceSerial, Map<Integer, SiteInterfaceData>> getWanInterfaceDataMap(int wanDevices) {
    List<DeviceSerial> viewableDeviceSerials = new ArrayList<>();
    ImmutableMapBuilder<DeviceSerial, Map<Integer, SiteInterfaceData>> allSiteInterfaceDataMap = new ImmutableMapBuilder<>();

    int incrementCount = serials.size() / wanDevices;
    if (incrementCount <= 0) {
      incrementCount = 1;
    }
    for (int i = 0, deviceCount = serials.size(); i < deviceCount && allSiteInterfaceDataMap.size() < wanDevices; i += incrementCount) {

      final DeviceSerial deviceSerial = serials.get(i);
      viewableDeviceSerials.add(deviceSerial);

      Map<Integer, SiteInterfaceData> siteInterfaceDataMap = new HashMap<>();
      // Each chosen device gets one entry under key 0, for the interface named int0, with fixed
      // site, label, rates and sp1 values.
      siteInterfaceDataMap.put(0, new SiteInterfaceData(new InterfaceEntityId(deviceSerial, "int0"), "site", "label", 1000L, 1000L, "sp1"));

      allSiteInterfaceDataMap.put(deviceSerial, siteInterfaceDataMap);
    }
    return allSiteInterfaceDataMap.freeze();

  }

  /**
   * Uses the same step rule as getWanInterfaceDataMap, so both maps cover the same serials. Each
   * entry maps interface 0 to a new empty tag set.
   */
  public Map<DeviceSerial, Map<Integer, Set<EntityTag>>> getWanInterfaceEntityTagsMap(int wanDevices) {
    ImmutableMapBuilder<DeviceSerial, Map<Integer, Set<EntityTag>>> alldeviceToInterfaceEntityTagsMap = new ImmutableMapBuilder<>();

    int incrementCount = serials.size() / wanDevices;
    if (incrementCount <= 0) {
      incrementCount = 1;
    }
    for (int i = 0, deviceCount = serials.size(); i < deviceCount && alldeviceToInterfaceEntityTagsMap.size() < wanDevices; i += incrementCount) {

      final DeviceSerial deviceSerial = serials.get(i);
      Map<Integer, Set<EntityTag>> interfaceEntityTagsMap = new HashMap<>();
      interfaceEntityTagsMap.put(0, new HashSet<>());
      alldeviceToInterfaceEntityTagsMap.put(deviceSerial, interfaceEntityTagsMap);
    }
    return alldeviceToInterfaceEntityTagsMap.freeze();
  }
}
