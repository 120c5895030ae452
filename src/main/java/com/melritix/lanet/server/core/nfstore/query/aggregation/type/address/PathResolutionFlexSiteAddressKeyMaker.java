/*
 * Builds path-resolution aggregation keys holding the helper's path fields plus one site name
 * written to a chosen element. The constructor keeps the template and target id, derives the
 * element map from the template, and assembles the required ids: IPv4 source and destination plus
 * the helper's path ids, with a NetFlow v9 copy of the set. isSupported picks the set by flow
 * version and needs every id in it. The extractor reuses one builder and returns null when no site
 * resolver is set. Otherwise it fills the path fields, adds the name from extractSiteName and
 * builds, clearing the builder and returning null on failure.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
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

public class PathResolutionFlexSiteAddressKeyMaker extends FlexSiteAddressKeyMaker implements PathResolutionFlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();
  public static final String UNKNOWN = "Unknown";

  /**
   * IPFIX ids that every supported record must carry in full; v9RequiredIds holds the same ids in
   * NetFlow v9 numbering.
   */
  private final ImmutableSet<InfoElementId> requiredIds;
  private final ImmutableSet<InfoElementId> v9RequiredIds;

  private final Template keyTemplate;
  private final InfoElementId infoElementId;
  /**
   * Element lookup for the key template, passed to each builder so it can encode the template's
   * fields.
   */
  private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

  public PathResolutionFlexSiteAddressKeyMaker(final Template keyTemplate, final InfoElementId infoElementId) {
    super(keyTemplate, infoElementId);

    ValidationUtils.checkNull(keyTemplate);
    ValidationUtils.checkNull(infoElementId);
    this.keyTemplate = keyTemplate;
    this.infoElementId = infoElementId;
    this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));
    // A set is used so that an id listed both here and by the helper is counted once.
    final Set<InfoElementId> requiredIds = new HashSet<>();
    requiredIds.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
    requiredIds.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
    requiredIds.addAll(PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds());

    final Set<InfoElementId> v9RequiredIds = new HashSet<>();
    // Each IPFIX id is mapped to its v9 form one by one, so both sets describe the same fields.
    for (final InfoElementId id : requiredIds) {
      v9RequiredIds.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id));
    }

    this.requiredIds = CollectionUtils.toImmutableSet(requiredIds);
    this.v9RequiredIds = CollectionUtils.toImmutableSet(v9RequiredIds);
  }

  @Override
  public PathResolutionFlexSiteAddressKeyMaker makeNew() {
    return new PathResolutionFlexSiteAddressKeyMaker(keyTemplate, infoElementId);
  }

  @Override
  public Template getKeyTemplate() {
    return keyTemplate;
  }

  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    // One builder per extractor, reused across calls of the lambda, so a failed record must clear
    // it before the next one.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);
    return dataRecord -> {
      // The field is read on each call, not when the extractor is made, so a resolver assigned
      // later is still seen; until then every record yields null.
      if (siteResolver == null) {
        LOGGER.warn("site resolver object not defined.");
        return null;
      }

      try {
        // at first, we need to populate all the requiredIds in the template
        PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

        // The site name is added after the path fields, into the element chosen at construction.
        final String siteName = extractSiteName(dataRecord);
        dataRecordBuilder.addFieldValue(infoElementId, siteName);

        return dataRecordBuilder.build();
      } catch (final InvalidDataException e) {
        LOGGER.error("Unable to build buffer key.", e);
        // Clearing drops partly added fields so the shared builder is empty for the next record.
        dataRecordBuilder.clear();
        return null;
      }

    };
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

}
