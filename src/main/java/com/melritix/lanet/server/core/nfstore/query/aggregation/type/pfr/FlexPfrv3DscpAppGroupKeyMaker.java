/*
 * Builds a one-field grouping key that names the application group a record's DSCP value belongs
 * to. setServices turns the application group definitions into a DSCP-to-name map. Each extractor
 * from getKeyExtractor reads the record's DSCP field in its IPFIX or NetFlow v9 form, looks it up
 * and writes the name, or "unknown", into a reusable builder. setServices has to run before any
 * key is extracted, since the extractor uses the map without a null check; instances from makeNew
 * start without it.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexPfrv3DscpAppGroupKeyMaker implements FlexKeyMaker {
  private static final Logger LOGGER = LogManager.getLogger();

  private static final Template KEY_TEMPLATE =
          new Template.Builder(FlowVersion.IPFIX, 1)
                  .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
                  .build();
  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * Null until setServices runs; keyed by the DSCP value as a byte.
   */
  private ImmutableMap<Byte, String> dscpToAppGroupName;

  @Override
  public FlexPfrv3DscpAppGroupKeyMaker makeNew() {
    return new FlexPfrv3DscpAppGroupKeyMaker();
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    // Every record is accepted and no field is declared required; the extractor instead returns
    // null for records without a DSCP value.
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return CollectionUtils.emptyImmutableSet();
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // One builder per extractor, shared by every call of the returned lambda.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return dataRecord -> {
      try {
        // IPFIX records use the IPFIX element; every other flow version uses the NetFlow v9
        // element.
        UnsignedByte dscpValue = dataRecord.readFieldValueOrNull((dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS : SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS));
        if (dscpValue == null) {
          return null;
        }
        // Every DSCP value without a mapped group yields the same "unknown" key, so all such
        // records group together.
        String applicationName = dscpToAppGroupName.get(dscpValue.byteValue());
        if (applicationName == null) {
          applicationName = "unknown";
        }
        dataRecordBuilder.addFieldValue(applicationName);
        return dataRecordBuilder.build();
      } catch (InvalidDataException e) {
        LOGGER.error("", e);
        // reset the data record builder
        dataRecordBuilder.clear();
        return null;
      }
    };
  }

  public void setServices(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService) {
    // A null service gives an empty map, so every DSCP value then keys as "unknown".
    dscpToAppGroupName = appGroupService != null ? FlexKeyMakerUtils.createDscpToAppGroupNameMap(appGroupService) : CollectionUtils.emptyImmutableMap();
  }
}
