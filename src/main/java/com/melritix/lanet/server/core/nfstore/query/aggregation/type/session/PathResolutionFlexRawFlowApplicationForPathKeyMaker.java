/*
 * Builds grouping keys made only of the base fields defined by the abstract path-analysis parent,
 * and accepts records that carry both the input interface index and the output SNMP interface.
 * Each getKeyExtractor call makes one record builder over this instance's template and map. It
 * then returns a closure that fills that builder with the base fields and builds the key for each
 * record.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexRawFlowApplicationForPathKeyMaker extends AbstractPathResolutionPathAnalysisKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Instance field initializers and the initializer block run in source order, so this template
     * exists before KEY_TEMPLATE_MAP is derived from it below.
     */
    private final Template KEY_TEMPLATE = super.getBaseTemplateBuilder().build();
    private final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP;

    private static final ImmutableSet<InfoElementId> REQ_ID;
    private static final ImmutableSet<InfoElementId> REQ_ID_V9;
    static {
        REQ_ID = CollectionUtils.toImmutableSet(
                SnmpInfoElements.INTERFACE_INDEX.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId()
        );
        // NetFlow v9 counterparts of the two IPFIX IDs, chosen by isSupported for any non-IPFIX
        // record.
        REQ_ID_V9 = REQ_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id)).collect(ImmutableCollectors.toImmutableSet());

    }

    {
        KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    }

    @Override
    public PathResolutionFlexRawFlowApplicationForPathKeyMaker makeNew() {
        // Each call yields a fresh instance with its own template and template map, unlike the
        // port/protocol key maker, which returns itself.
        return new PathResolutionFlexRawFlowApplicationForPathKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

        // The parent's support check is not consulted here; only whether both interface IDs from
        // the version-matching set are present decides.
        return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder per extractor, reused by the closure for every record it processes.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return (flexDataRecord) -> {
            try {
                this.addBaseFieldsToDataRecordBuilder(dataRecordBuilder, flexDataRecord);
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Resets fields added before the failure so a failed record leaves nothing behind
                // for the next one; the caller gets null instead of a key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
