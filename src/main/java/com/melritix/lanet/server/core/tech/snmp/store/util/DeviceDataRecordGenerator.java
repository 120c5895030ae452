/*
 * Generates device-level SNMP data, one CPU record and one 64-bit memory record per poll, on top
 * of BasicDataRecordGenerator. The two templates (ids 300 and 302) and both records are built once
 * in static initialization and shared by every instance. Each poll hands back the same two record
 * objects, so output values never change between polls.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecordStruct;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Arrays;
import java.util.List;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.DEVICE_CPU_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.DEVICE_MEM_TEMPLATE_64;
import static com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil.createDeviceCpuRecord;
import static com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil.createDeviceMemRecord;

public class DeviceDataRecordGenerator extends BasicDataRecordGenerator {

  private static final Template deviceCpuTemplate = DEVICE_CPU_TEMPLATE.createTemplate(300);
  private static final Template deviceMemTemplate = DEVICE_MEM_TEMPLATE_64.createTemplate(302);

  /**
   * This is the fixed template list handed to the base class; the base class copies it into its
   * own immutable list.
   */
  private static final List<Template> templates = Arrays.asList(
          deviceCpuTemplate,
          deviceMemTemplate
  );

  private static final DataRecordStruct DEVICE_CPU_RECORD;
  private static final DataRecordStruct DEVICE_MEM_RECORD;

  static {
    try {
      // Record values are constants: 10 for CPU, and 20, 30 and 40 for memory.
      DEVICE_CPU_RECORD = createDeviceCpuRecord(deviceCpuTemplate, 10);
      DEVICE_MEM_RECORD = createDeviceMemRecord(deviceMemTemplate, 20L, 30L, 40);
    } catch (Exception e) {
      // Any failure is wrapped in a RuntimeException, so class initialization fails rather than
      // leaving the records unset.
      throw new RuntimeException("failed to create data records", e);
    }
  }

  public DeviceDataRecordGenerator(final ExporterId exporterId,
                                   final long builderStartTimeMillis,
                                   final long pollPeriodMillis) {
    // Every device generator uses the band path string DeviceInfo with its own exporter id.
    super(exporterId, "DeviceInfo", templates, builderStartTimeMillis, pollPeriodMillis);
  }

  @Override
  protected void getNextFlowStructs(List<FlowStruct> flowStructs) {
    // Adds the two shared records in order, CPU before memory, on every poll.
    flowStructs.add(DEVICE_CPU_RECORD);
    flowStructs.add(DEVICE_MEM_RECORD);
  }
}
