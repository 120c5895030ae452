/*
 * Builds aggregation keys for medianet flow path analysis that also carry path-resolution data,
 * joining the path-resolution bytes of a record with the key the parent key maker produces. A
 * record is accepted only when the parent accepts it and it also carries both the input interface
 * index and the output SNMP interface ids. Those ids are checked in IPFIX or NetFlow v9 numbering
 * to match the record's template. The key template is built once per instance in the constructor,
 * and getKeyTemplate hands it out unchanged.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlowPathAnalysisMedianetKeyMaker extends FlowPathAnalysisMedianetKeyMaker implements PathResolutionFlexKeyMaker {
  private static final Logger LOGGER = LogManager.getLogger();

  private final Template keyTemplate;
  private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
      SnmpInfoElements.INTERFACE_INDEX.getId(),
      SnmpInfoElements.OUTPUT_SNMP.getId()
  );
  /**
   * The same two ids translated into NetFlow v9 numbering, so isSupported can test records whose
   * template is not IPFIX.
   */
  private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
          .map(id -> {
            return SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id);
          })
          .collect(ImmutableCollectors.toImmutableSet());


  public PathResolutionFlowPathAnalysisMedianetKeyMaker() {

    // IPFIX template with id 1, in which every field is added at its maximum length.
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, 1)
    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
    .addFieldWithMaxLength(SnmpInfoElements.RTP_SSRC)
    .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
    .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
    .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
    .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
    .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
    .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESTAMP)
    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
    ;

    keyTemplate = builder.build();
  }

  @Override
  public PathResolutionFlowPathAnalysisMedianetKeyMaker makeNew() {
    return new PathResolutionFlowPathAnalysisMedianetKeyMaker();
  }

  @Override
  public Template getKeyTemplate() {
    return keyTemplate;
  }

  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    if (super.isSupported(flexDataRecord)) {
      // Any flow version other than IPFIX is checked against the v9 ids, so a record must hold
      // both interface fields under that numbering to be accepted.
      return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
    }
    return false;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
  }

  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    // One builder is made per extractor and reused for every record the returned lambda handles.
    final DataRecordBuilder pathKeyBuilder = PathResolutionFlexKeyMakerDataRecordBuilder.makePathResolutionDataRecordBuilder();
    final FlexKeyMaker.KeyExtractor superKeyExtractor = super.getKeyExtractor();

    return dataRecord -> {
      try {
        // The path bytes are built before the parent key is asked for; if the parent yields null
        // they are discarded and the record gets no key.
        final ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder.getPathResolutionOnlyByteBuffer(pathKeyBuilder, dataRecord);
        final ByteBuffer superKey = superKeyExtractor.getKey(dataRecord);
        if(superKey == null) {
          return null;
        }
        // Joins the two parts with the path-resolution bytes passed first and the parent key
        // second.
        return ByteBufferUtils.join(pathKey, superKey);
      }
      catch (InvalidDataException e) {
        LOGGER.error("unable to build dataRecord", e);
        // Clearing drops any fields left half-built in the reused builder so the next record
        // starts empty; returning null tells the caller this record has no key.
        pathKeyBuilder.clear();
        return null;
      }
    };
  }

}
