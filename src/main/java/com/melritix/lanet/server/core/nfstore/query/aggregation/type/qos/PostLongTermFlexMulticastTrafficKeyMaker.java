/*
 * Builds aggregation keys made of a site name, an IPv4 destination address and a DSCP value from
 * flex data records. setServices installs a device-to-site-name extractor, and the extractor from
 * getKeyExtractor resolves each record's exporter through it, then copies the address and DSCP
 * fields from the record. isSupported admits records that carry either field, and a key that fails
 * to build yields null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostLongTermFlexMulticastTrafficKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key fields in order: site, IPv4 destination address, DSCP. The values are added without ids
     * in getKeyExtractor, so their order there must stay the same as this order.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Lists only the two fields read from the record; the site comes from the exporter.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()
    );

    /**
     * Null until setServices assigns it, and getKeyExtractor calls it without a null check.
     */
    private Extractor<DeviceSerial, String> siteNameExtractor;

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
    }

    /**
     * The fresh instance has no site extractor, so setServices must run on it before its key
     * extractor is used.
     */
    @Override
    public PostLongTermFlexMulticastTrafficKeyMaker makeNew() {
        return new PostLongTermFlexMulticastTrafficKeyMaker();
    }

    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        // Replaces any earlier extractor; the site lookup itself is delegated to
        // EntityPropertiesLookups.
        siteNameExtractor = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The builder is shared by every record passed to the returned extractor.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (flexDataRecord) -> {
            try {
                ExporterId exporterId = flexDataRecord.getExporterId();
                // Always uses the record's own exporter id, converted to a device serial, with no
                // override taken from a record field.
                String siteName = siteNameExtractor.extract(exporterId.toDeviceSerial());
                // The first value added fills the first template field, the site, so these three
                // calls follow the template's field order.
                dataRecordBuilder.addFieldValue(siteName);
                dataRecordBuilder.addFieldValue(flexDataRecord.readFieldValueOrNull(SnmpInfoElements.IPV4_DST_ADDR));
                dataRecordBuilder.addFieldValue(flexDataRecord.readFieldValueOrNull(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // The builder is cleared before returning null, so that partly added values do not
                // leak into the next key.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
