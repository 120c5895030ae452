/*
 * Builds one aggregation key per flow record from the exporter id, an adjusted interface index, a
 * fixed direction and the DSCP value, so that flows group by device interface, direction and DSCP
 * class. The constructor fixes the direction. setServices must run before the closure from
 * getKeyExtractor is used, because it creates both extractors that the closure reads. setServices
 * turns per-device interface info into int-keyed lookups for the adjusted input or output index
 * extractor. isSupported chooses the IPFIX or V9 required ids by the template's flow version.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.InterfaceInfoHelper;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableMap;
import static com.melritix.commons.collection.CollectionUtils.toImmutableSet;
import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_QOS_IF_NAME;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.getInfoElementMap;

public class FlexDeviceInterfaceDscpKeyMaker implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Key layout has five fields in this order, and getKeyExtractor fills each of them by id for
   * every record it accepts.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(IPFIX, 1)
    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_QOS_IF_NAME)
    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
    .build();
  
  /**
   * Id-to-element lookup for the key template, handed to each DataRecordBuilder made in
   * getKeyExtractor.
   */
  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = toImmutableMap(getInfoElementMap(KEY_TEMPLATE));
  /**
   * Required ids for IPFIX records; REQ_ID_V9 names the same two elements in V9 numbering, while
   * getRequiredIds returns only this IPFIX set.
   */
  private static final ImmutableSet<InfoElementId> REQ_ID = toImmutableSet(OUTPUT_SNMP.getId(), INTERFACE_INDEX.getId());
  private static final ImmutableSet<InfoElementId> REQ_ID_V9 = toImmutableSet(
          SnmpInfoElementsV9.OUTPUT_SNMP.getId(), SnmpInfoElementsV9.INTERFACE_INDEX.getId());

  /**
   * Neither the constructor nor makeNew sets these extractors; they stay null until setServices is
   * called.
   */
  private transient Extractor<DataRecord, UnsignedInteger> adjustedIndexExtractor;
  private transient Extractor<DataRecord, UnsignedByte> dscpExtractor;
  private final boolean ingress;
  /**
   * Picked once from the ingress flag and written unchanged into every key's DIRECTION field.
   */
  private final UnsignedByte directionByte;

  public FlexDeviceInterfaceDscpKeyMaker(boolean ingress) {
    this.ingress = ingress;
    if (ingress) {
      this.directionByte = NFResources.INGRESS_UNSIGNED_BYTE;
    } else {
      this.directionByte = NFResources.EGRESS_UNSIGNED_BYTE;
    }
  }
  
  /**
   * For each device serial, two lookups are built from its interface info: interface info keyed by
   * int, and the interface IP addresses as ints. Both are passed to the adjusted index extractor,
   * input side when ingress and output side otherwise.
   */
  public void setServices(DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, FieldValueOverrideConfig valueOverrideConfig) {
    checkAllNull(deviceToInterfaceInfoMap);
    Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap = new HashMap<>();
    Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap = new HashMap<>();
    deviceToInterfaceInfoMap.entrySetDeviceSerial().forEach(k -> {
      deviceSerialToInterfaceInfoMap.put(k.getKey(), InterfaceInfoHelper.converToIntInterfaceInfoMap(k.getValue()));
      deviceSerialToIpAddressesMap.put(k.getKey(), InterfaceInfoHelper.getInterfaceIpAddressIntSet(k.getValue()));
    });
    if (ingress) {
      this.adjustedIndexExtractor = DataRecordExtractors.extractAdjustedInputInterfaceIndex(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap);
    } else {
      this.adjustedIndexExtractor = DataRecordExtractors.extractAdjustedOutputInterfaceIndex(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap);
    }

    // The DSCP extractor is wrapped with the override config, so a configured override for
    // DSCP_IPV6_TRAFFIC_CLASS can replace the value read from the record.
    dscpExtractor = FlexKeyMakerUtils.appendOverrider(DSCP_IPV6_TRAFFIC_CLASS,
            DataRecordExtractors.DSCP_UNSIGNED_VALUE, valueOverrideConfig);
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    // An IPFIX template is checked against REQ_ID, and any other flow version against REQ_ID_V9.
    FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
    return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ?
            REQ_ID : REQ_ID_V9);
  }

  @Override
  public FlexKeyMaker makeNew() {
    // Only the direction carries over, so the new instance needs its own setServices call before
    // use.
    return new FlexDeviceInterfaceDscpKeyMaker(this.ingress);
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return REQ_ID;
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // One builder per returned extractor; every call of the lambda writes into this same builder.
    DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return flexDataRecord -> {
      // DSCP is checked first, so a record without a DSCP value returns null before the builder is
      // touched.
      UnsignedByte dscpByte = dscpExtractor.extract(flexDataRecord.getDataRecord());
      if (dscpByte == null) {
        return null;
      }

      // A null adjusted index also yields a null key, with nothing added to the builder.
      UnsignedInteger ifIndex = adjustedIndexExtractor.extract(flexDataRecord.getDataRecord());
      if (ifIndex != null) {
        try {
          ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_RECORD.extract(flexDataRecord.getDataRecord());
          dataRecordBuilder.addFieldValue(EXPORTER_ID.getId(), exporterId.getData());

          dataRecordBuilder.addFieldValue(INTERFACE_INDEX.getId(), ifIndex);
          // The name field receives the same index value as INTERFACE_INDEX.
          dataRecordBuilder.addFieldValue(LIVEACTION_QOS_IF_NAME.getId(), ifIndex);
          dataRecordBuilder.addFieldValue(DIRECTION.getId(), this.directionByte);
          dataRecordBuilder.addFieldValue(DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpByte);

          return dataRecordBuilder.build();
        } catch (InvalidDataException e) {
          LOGGER.error("Unable to build data record", e);
          // Clearing drops fields already added for this record so they cannot carry into the next
          // build, then the method falls through to return null.
          dataRecordBuilder.clear();
        }
      }

      return null;
    };
  }
}
