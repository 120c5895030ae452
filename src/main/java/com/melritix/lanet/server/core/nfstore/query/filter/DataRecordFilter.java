/*
 * Wraps a flow data record with a display name so it can act as a saved filter, and offers helpers
 * to encode it, compare two of them field by field, and merge two into one. Encoding rebuilds
 * IPFIX packets from the record's template and data and turns each packet into Base64; the static
 * Base64 helpers convert single buffers either way. equals and merge read every field through the
 * SNMP info element map, so both depend on each template id being known to that map. merge returns
 * null when any field cannot be read or written.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixFlowTemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class DataRecordFilter implements Serializable {

  private static final Logger LOGGER = LogManager.getLogger();
  private final DataRecord dataRecord;
  private final String displayName;

  public DataRecordFilter(final DataRecord dataRecord, final String displayName) {
    ValidationUtils.checkNull(dataRecord);
    ValidationUtils.checkNull(displayName);

    this.dataRecord = dataRecord;
    this.displayName = displayName;
  }

  public DataRecordFilter(final DataRecord dataRecord) throws InvalidDataException {
    this(dataRecord, "");
  }

  public DataRecord getDataRecord() {
    return dataRecord;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * The template record is added to the RawPacketBuilder before the data record, so the packets
   * carry the template needed to decode the data. The result holds one Base64 string for each
   * packet the builder returns, in the same order.
   */
  public List<String> getPacketByteBufferAsBase64String() throws InvalidDataException, ParseException {
    final RawPacketBuilder builder = RawPacketBuilder.create(FlowVersion.IPFIX,
                                                             new BandPath<String, ExporterId>(Path.root(), ExporterId.fromIpv4Address(Ipv4Address.parse("0.0.0.0"))),
                                                             0, 0, 0, 0L);
    builder.add(IpfixFlowTemplateRecord.interpret(dataRecord.getTemplate().toByteBuffer()));
    builder.add(dataRecord);
    final List<String> base64Strings = new ArrayList<>();
    for (RawFlowPacket packet : builder.getPackets()) {
      base64Strings.add(StringUtils.encodeBase64(packet.getPacketData().toByteArray()));
    }
    return base64Strings;
  }

  /**
   * The copy shares the same DataRecord instance; only the wrapper is new.
   */
  public DataRecordFilter copy() {
    return new DataRecordFilter(dataRecord, displayName);
  }

  @Override
  public String toString() {
    // Template and data are shown as hex dumps of their buffers.
    return "displayName=" + displayName + ", template=" + BufferUtils.hex(dataRecord.getTemplate().toByteBuffer()) + ", data=" + BufferUtils.hex(dataRecord.getBuffer());
  }

  public static String byteBufferToBase64String(final ByteBuffer buffer) {
    ValidationUtils.checkNull(buffer);
    return StringUtils.encodeBase64(buffer.toByteArray());
  }

  public static ByteBuffer base64StringToByteBuffer(final String base64String) {
    ValidationUtils.checkNull(base64String);
    return new FixedByteBuffer(StringUtils.decodeBase64(base64String));
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) return true;

    if (!(object instanceof DataRecordFilter)) {
      return false;
    }

    final DataRecordFilter compareFilter = (DataRecordFilter) object;
    return DataRecordFilter.equals(this, compareFilter);
  }

  /**
   * Two null filters are equal, and a null filter never equals a non-null one. Otherwise both
   * templates must hold the same set of info element ids, and each id's decoded value must be
   * equal in both records; display names are ignored. A field that fails to read makes the filters
   * unequal. Example: two records with ids {A, B} and values A=1, B=2 in each are equal even under
   * different display names.
   */
  public static boolean equals(final DataRecordFilter filter1, final DataRecordFilter filter2) {
    if (filter1 == null && filter2 == null) {
      return true;
    }

    if ((filter1 == null && filter2 != null) || (filter1 != null && filter2 == null)) {
      return false;
    }

    final DataRecord dataRecord1 = filter1.getDataRecord();
    final DataRecord dataRecord2 = filter2.getDataRecord();
    final Set<InfoElementId> identifiers1 = dataRecord1.getTemplate().getInfoElementIds();
    final Set<InfoElementId> identifiers2 = dataRecord2.getTemplate().getInfoElementIds();

    if (!identifiers1.equals(identifiers2)) {
      return false;
    }

    final Map<InfoElementId, InfoElement<?>> infoElementMap = SnmpInfoElements.getInfoElementMap();
    for (final InfoElementId id : identifiers1) {
      try {
        final InfoElement<?> infoElement = infoElementMap.get(id);
        final Object value1 = dataRecord1.readFieldValue(infoElement);
        final Object value2 = dataRecord2.readFieldValue(infoElement);

        if (!value1.equals(value2)) {
          return false;
        }
      } catch (final InvalidDataException | NoSuchFieldException e) {
        LOGGER.error("Unable to read field value.", e);
        return false;
      }
    }

    return true;
  }

  /**
   * Decodes every field in the record's template into a map keyed by info element id; any read
   * failure discards the whole map and returns null, which merge treats as a failed merge.
   */
  private static Map<InfoElementId, Object> createValuesMap(final DataRecord dataRecord) {
    ValidationUtils.checkNull(dataRecord);

    final Map<InfoElementId, InfoElement<?>> infoElementMap = SnmpInfoElements.getInfoElementMap();
    final Map<InfoElementId, Object> values = new HashMap<>();
    for (final InfoElementId id : dataRecord.getTemplate().getInfoElementIds()) {
      try {
        values.put(id, dataRecord.readFieldValue(infoElementMap.get(id)));
      } catch (final InvalidDataException | NoSuchFieldException e) {
        LOGGER.error("Unable to read field value.", e);
        return null;
      }
    }

    return values;
  }

  /**
   * Merge two data record filters into a single data record filter.
   *
   * @param filter1
   * @param filter2
   * @return the merged filter, or {@code null} if the merge operation failed.
   */
  public static DataRecordFilter merge(final DataRecordFilter filter1, final DataRecordFilter filter2) {
    // When only one filter is given it is returned unchanged; two nulls give null.
    if (filter1 == null && filter2 == null) {
      return null;
    }

    if (filter1 != null && filter2 == null) {
      return filter1;
    }

    if (filter1 == null && filter2 != null) {
      return filter2;
    }

    // Equal filters return filter1 as is, keeping its display name.
    if (DataRecordFilter.equals(filter1, filter2)) {
      return filter1;
    }

    final DataRecord dataRecord1 = filter1.getDataRecord();
    final DataRecord dataRecord2 = filter2.getDataRecord();
    final Map<InfoElementId, Object> values1 = createValuesMap(dataRecord1);
    final Map<InfoElementId, Object> values2 = createValuesMap(dataRecord2);

    if (values1 == null || values2 == null) {
      return null;
    }

    // Starts from filter2's values and adds only the ids filter2 has no value for, so filter2 wins
    // wherever both define a field. Example: record1 {A=1, B=2} and record2 {B=3, C=4} merge to
    // {A=1, B=3, C=4}.
    final Map<InfoElementId, Object> allValuesMap = new HashMap<>(values2);
    for (final InfoElementId id : dataRecord1.getInfoElementIds()) {
      final Object value = values2.get(id);

      if (value == null) {
        allValuesMap.put(id, values1.get(id));
      }
    }

    final Map<InfoElementId, InfoElement<?>> infoElementMap = SnmpInfoElements.getInfoElementMap();
    // The new template lists each merged id with its maximum field length, in the map's iteration
    // order.
    final Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 256);
    for (final InfoElementId id : allValuesMap.keySet()) {
      templateBuilder.addFieldWithMaxLength(infoElementMap.get(id));
    }

    final Template template = templateBuilder.build();
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, infoElementMap);
    // Values are added by id; any value the builder rejects ends the merge with null.
    for (final Map.Entry<InfoElementId, Object> entry : allValuesMap.entrySet()) {
      try {
        dataRecordBuilder.addFieldValue(entry.getKey(), entry.getValue());
      } catch (final InvalidDataException e) {
        LOGGER.error("Unable to create merged data record filter.", e);
        return null;
      }
    }

    try {
      // The merged record takes its band path and timestamp from filter2's record, and the result
      // takes filter2's display name, so the second filter supplies the identity of the merge.
      final DataRecord dataRecord = DataRecord.interpret(template,
                                                         dataRecordBuilder.build(),
                                                         dataRecord2.getBandPath(),
                                                         dataRecord2.getTimeMillis());
      return new DataRecordFilter(dataRecord, filter2.getDisplayName());
    } catch (final InvalidDataException e) {
      LOGGER.error("Unable to create merged data record filter.", e);
      return null;
    }
  }
}
