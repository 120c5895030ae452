/*
 * Extends the parent's SSRC, application and DSCP key with the record's path through an exporter,
 * so each key is a path-resolution prefix joined with the parent's key bytes. A record is
 * supported only when the parent accepts it and it also carries both interface ids in its
 * version's numbering. getKeyExtractor creates one path builder and one parent extractor per call
 * and reuses both for every record; building errors are logged and give null.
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

public class PathResolutionFlexSsrcApplicationDscpKeyMaker extends FlexSsrcApplicationDscpKeyMaker implements PathResolutionFlexKeyMaker {

   private final static Logger LOGGER = LogManager.getLogger();

   /**
    * Lists the path fields ahead of the application name, SSRC and DSCP, the same prefix-first
    * order in which the extractor joins its two parts.
    */
   private final static Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
         .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
         .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
         .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
         .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
         .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
         .addFieldWithMaxLength(SnmpInfoElements.RTP_SSRC)
         .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
         .build();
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

   @Override
   public PathResolutionFlexSsrcApplicationDscpKeyMaker makeNew() {
      return new PathResolutionFlexSsrcApplicationDscpKeyMaker();
   }

   @Override
   public Template getKeyTemplate() {
      return KEY_TEMPLATE;
   }

   @Override
   public boolean isSupported(FlexDataRecord flexDataRecord) {
      // The parent check runs first, so the interface ids are only checked on records the parent
      // accepts.
      return super.isSupported(flexDataRecord)
            && flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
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
            // The path prefix is built before the parent key, so an invalid path throws before the
            // parent extractor runs.
            final ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder.getPathResolutionOnlyByteBuffer(pathKeyBuilder, dataRecord);
            final ByteBuffer superKey = superKeyExtractor.getKey(dataRecord);
            // A null parent key means the record gets no key, and the path prefix already built is
            // dropped.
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
