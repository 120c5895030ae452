/*
 * Builds aggregation keys from the exporter id and a source site that is looked up from the
 * record's exporter through a mapper. setServices must run before any extractor returned by
 * getKeyExtractor is invoked, because the extractor dereferences the mapper that setServices
 * creates. makeNew returns a fresh instance with no mapper, so that instance needs its own
 * setServices call. isSupported accepts every record and no ids are required, so filtering happens
 * inside the extractor: it returns null for any record whose exporter has no resolved site.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a key based on the exporterId and the source site
 */
public class PathResolutionFlexPfrv3SrcSiteKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout: the extractor fills these two fields by position, so its addFieldValue calls
     * must follow the order declared here, exporter id first and site second.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
            .build();

    /**
     * Id-to-element lookup for the key template, passed to each DataRecordBuilder the extractor
     * creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Null until setServices runs, and replaced by a new mapper on each call to it.
     */
    private transient Pfrv3FieldsToLaSemanticsMapper mapper;

    @Override
    public PathResolutionFlexPfrv3SrcSiteKeyMaker makeNew() {
        return new PathResolutionFlexPfrv3SrcSiteKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder is created per getKeyExtractor call and reused by every invocation of the
        // returned lambda, so anything left in it by one record carries into the next.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return flexDataRecord -> {
            try {
                ExporterId exporterId = flexDataRecord.getExporterId();
                String site = mapper.resolveSite(exporterId);
                // Returning before any addFieldValue leaves the reused builder empty for the next
                // record.
                if (site == null) {
                    return null;
                }

                dataRecordBuilder.addFieldValue(exporterId.getData());
                dataRecordBuilder.addFieldValue(site);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // Clearing discards values added before the failure so they do not end up in the
                // next record's key.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(capacityService);

        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
    }
}
