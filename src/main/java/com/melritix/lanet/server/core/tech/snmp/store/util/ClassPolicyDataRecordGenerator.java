/*
 * Emits IPFIX packets for QoS class and policy data from a fixed test exporter using one
 * RawPacketBuilder. createTemplatePackets sends the class-data and config-index option templates.
 * Each createNextPackets call then sends one QoS config options record built from fixed zero and
 * empty values. Both methods clear the builder after copying out its packets.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.*;
import static com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil.createQosConfigOptionsRecord;

public class ClassPolicyDataRecordGenerator implements SnmpPacketBuilder {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Six templates get ids 432 through 437; only the class-data and config-index option templates
   * are encoded by createTemplatePackets.
   */
  private final Template classDataTemplate = QOS_CLASS64_DATA_TEMPLATE.createTemplate(436);
  private final Template matchStatementDataTemplate = MATCH_STATEMENT64_DATA_TEMPLATE.createTemplate(437);
  private final Template configIndexOptionTemplate = QOS_CONFIG_INDEX_OPTIONS_TEMPLATE.createTemplate(432);
  private final Template policyRemovedDataTemplate = POLICY_REMOVED_TEMPLATE.createTemplate(433);
  private final Template qosPollErrorTemplate = QOS_POLL_ERROR_TEMPLATE.createTemplate(434);
  private final Template qosPollStartTemplate = QOS_POLL_START_STOP_TEMPLATE.createTemplate(435);

  private final RawPacketBuilder packetBuilder;

  public ClassPolicyDataRecordGenerator() {
    final long now = System.currentTimeMillis();
    // The band path is empty, and the exporter comes from NFUtils.TEST_SERIAL.
    BandPath<String, ExporterId> bandPath = new BandPath<>(Path.of(""), ExporterId.fromDeviceSerial(NFUtils.TEST_SERIAL));
    // The packet timestamp is fixed once here, at construction, and reused for every packet this
    // builder produces.
    packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0, now);
  }

  @Override
  public void createTemplatePackets(List<RawFlowPacket> packets) {
    packetBuilder.add(classDataTemplate);
    packetBuilder.add(configIndexOptionTemplate);
    packets.addAll(packetBuilder.getPackets());
    packetBuilder.clear();
  }

  @Override
  public void createNextPackets(List<RawFlowPacket> packets) {
    packetBuilder.add(createDataRecordStruct());
    packets.addAll(packetBuilder.getPackets());
    packetBuilder.clear();
  }

  /**
   * Builds the record against configIndexOptionTemplate with zero indices and empty strings. On
   * InvalidDataException it logs the error and returns null.
   */
  private DataRecordStruct createDataRecordStruct() {
    try {
      DataRecordStruct createQosConfigOptionsRecord = createQosConfigOptionsRecord(configIndexOptionTemplate, 0, 0, "", 0, "");
      return createQosConfigOptionsRecord;
    } catch (InvalidDataException e) {
      LOGGER.error("", e);
    }
    return null;
  }
}
