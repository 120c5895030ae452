/*
 * Extends the parent's SSRC, application, port, address and DSCP key with the record's path
 * through an exporter, so each key is a path-resolution prefix joined with the parent's key bytes.
 * Support needs the parent to accept the record and both interface ids to be present in the
 * numbering of its flow version. getKeyExtractor creates one path builder and one parent extractor
 * per call and reuses both for every record, returning null when the parent gives no key or
 * building throws.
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

public class PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker extends FlexSsrcApplicationPortAddressDscpKeyMaker implements PathResolutionFlexKeyMaker {

   private final static Logger LOGGER = LogManager.getLogger();

   /**
    * Built per instance in the constructor, so each instance, including one from makeNew, holds
    * its own template.
    */
   private final Template keyTemplate;
   /**
    * Input and output interface ids in IPFIX numbering.
    */
   private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
   /**
    * The same ids in NetFlow v9 numbering, used for any non-IPFIX template.
    */
   private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
         .map((id) -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
         .collect(ImmutableCollectors.toImmutableSet());

   public PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker() {
      // Path fields come first, then SSRC, protocol, addresses, ports, DSCP, application and
      // codec, matching the prefix-first join in the extractor.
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
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_CODEC);
      this.keyTemplate = builder.build();
   }

   @Override
   public PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker makeNew() {
      return new PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker();
   }

   @Override
   public Template getKeyTemplate() {
      return keyTemplate;
   }

   @Override
   public boolean isSupported(FlexDataRecord flexDataRecord) {
      // The interface ids are checked only after the parent accepts the record; otherwise the
      // result is false.
      if (super.isSupported(flexDataRecord)) {
         // IPFIX records are checked against REQ_ID, and any other version against the
         // v9-translated ids.
         return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
      }
      return false;
   }

   @Override
   public Set<InfoElementId> getRequiredIds() {
      // Comes from the shared path helper rather than from REQ_ID.
      return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
   }

   @Override
   public FlexKeyMaker.KeyExtractor getKeyExtractor() {
      // One path builder per extractor, refilled for each record.
      final DataRecordBuilder pathKeyBuilder = PathResolutionFlexKeyMakerDataRecordBuilder.makePathResolutionDataRecordBuilder();
      final FlexKeyMaker.KeyExtractor superKeyExtractor = super.getKeyExtractor();
      return dataRecord -> {
         try {
            // Built before the parent key, so an invalid path throws before the parent extractor
            // runs.
            final ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder.getPathResolutionOnlyByteBuffer(pathKeyBuilder, dataRecord);
            final ByteBuffer superKey = superKeyExtractor.getKey(dataRecord);
            // A null parent key means the record gets no key, and the path prefix is dropped.
            if (superKey == null) {
               return null;
            }
            // The key is the path prefix followed by the parent's key.
            return ByteBufferUtils.join(pathKey, superKey);
         } catch (final InvalidDataException e) {
            LOGGER.error("unable to build dataRecord", e);
            // Clearing keeps partial path values out of the next record's prefix.
            pathKeyBuilder.clear();
            return null;
         }
      };
   }
}
