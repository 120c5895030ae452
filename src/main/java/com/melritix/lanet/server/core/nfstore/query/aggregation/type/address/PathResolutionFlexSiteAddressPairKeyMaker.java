/*
 * Builds path-resolution aggregation keys that hold the helper's path fields plus both a source
 * and a destination site name. All instances share one fixed IPFIX key template and its element
 * map. The constructor gathers the required ids (IPv4 source and destination plus the helper's
 * path ids) and a NetFlow v9 copy, which isSupported chooses between by flow version. Each
 * extractor reuses one builder: it fills the path fields, adds both site names from the inherited
 * extract methods, and builds. On failure it clears the builder and returns null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexSiteAddressPairKeyMaker extends FlexSiteAddressPairKeyMaker implements PathResolutionFlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Fixed key layout with template id 1: exporter, interface index, output SNMP index, direction,
   * then source and destination site, each added at its maximum length.
   */
  private static final Template KEY_TEMPLATE =
      new Template.Builder(FlowVersion.IPFIX, 1)
          .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
          .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
          .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
          .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
          .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
          .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE).build();

  /**
   * Element lookup for KEY_TEMPLATE, computed once and shared by every builder.
   */
  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  private final ImmutableSet<InfoElementId> requiredIds;
  private final ImmutableSet<InfoElementId> v9RequiredIds;

  public PathResolutionFlexSiteAddressPairKeyMaker() {
    super(false);
    // Required ids are gathered in a set so that an id also listed by the helper is counted once.
    final Set<InfoElementId> requiredIds = new HashSet<>();
    final Set<InfoElementId> v9RequiredIds = new HashSet<>();

    requiredIds.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
    requiredIds.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
    requiredIds.addAll(PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds());
    // Each IPFIX id is mapped to its v9 form so the two sets describe the same fields.
    for (final InfoElementId id : requiredIds) {
      v9RequiredIds.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id));
    }

    this.requiredIds = CollectionUtils.toImmutableSet(requiredIds);
    this.v9RequiredIds = CollectionUtils.toImmutableSet(v9RequiredIds);
  }

  @Override
  public PathResolutionFlexSiteAddressPairKeyMaker makeNew() {
    // The required sets are rebuilt the same way on every construction, so a fresh no-argument
    // instance is equivalent.
    return new PathResolutionFlexSiteAddressPairKeyMaker();
  }

  @Override
  public Template getKeyTemplate() {
    // The same static template is returned for every instance.
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    // Every required id must be present, and any version other than IPFIX is checked against the
    // v9 set.
    return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion().equals(FlowVersion.IPFIX) ? requiredIds : v9RequiredIds);
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // Returns the IPFIX set whatever the record's flow version.
    return requiredIds;
  }

  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    // One builder per extractor, reused across calls, so the failure path has to clear it.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return dataRecord -> {
      try {
        // at first, we need to populate all the requiredIds in the template
        PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

        // Both names are extracted before either field is added, and each goes to its own site
        // element in KEY_TEMPLATE.
        final String sourceSite = extractSourceSiteName(dataRecord);
        final String destinationSite = extractDestSiteName(dataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
        return dataRecordBuilder.build();
      } catch (final InvalidDataException e) {
        LOGGER.error("Unable to build buffer key.", e);
        // Clearing drops partly added fields so the next record starts from an empty builder, and
        // null signals that no key was made.
        dataRecordBuilder.clear();
        return null;
      }
    };
  }
}
