/*
 * Builds aggregation keys for flex flow records from the flow's path (exporter, input and output
 * interface, direction) followed by a resolved application name. The function returned by
 * getKeyExtractor fills one reusable DataRecordBuilder laid out by KEY_TEMPLATE. The path fields
 * come from PathResolutionFlexKeyMakerDataRecordBuilder, and the name comes from
 * combinedApplicationExtractor. That extractor starts as the unknown-application extractor and is
 * replaced only by setServices. The function reads the field on every call, so the names it
 * produces depend on whether setServices has run on this instance. isSupported accepts a record
 * only when it carries the input and output interface ids for its flow version.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexApplicationStringKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The field order here sets the byte layout of every key the builder produces: the path fields
     * first, then the application name. Reordering or adding fields changes the key bytes.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * Id-to-element lookup for KEY_TEMPLATE, passed to the DataRecordBuilder so it can place each
     * added value in its template slot.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * The IPFIX ids of the input interface index and output interface, which a record must carry
     * to be supported.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
    /**
     * The same two ids translated to their NetFlow v9 ids. isSupported uses this set for any flow
     * version other than IPFIX.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID
            .stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    /**
     * Defaults to the unknown-application extractor, so keys built before setServices carry that
     * application's name. As a transient field, it holds whatever the field initializer sets when
     * no constructor runs.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    @Override
    public PathResolutionFlexApplicationStringKeyMaker makeNew() {
        // The new instance does not copy the configured extractor, so it needs its own setServices
        // call to resolve real names.
        return new PathResolutionFlexApplicationStringKeyMaker();
    }

    /**
     * Replaces the application extractor with a combined resolver built from the given services.
     * Only three arguments are null-checked, so the Viptela resolver and the dynamic manager pass
     * through unchecked. The final argument to the combined extractor is passed as null.
     */
    public void setServices(final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final DynamicCustomApplicationManager dynamicCustomApplicationManager,
                            final PortAssignmentsManager portAssignmentsManager,
                            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);

        // The lookup uses only the second element of the pair, the application id bytes, and
        // ignores the exporter id. The same id therefore resolves to the same name for every
        // exporter.
        final Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor = Extractor.extractOrNull(exporterIdAppId -> combinedNbarIdIntToNameMap.get(exporterIdAppId.getSecond()));
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplicationWithUpdate(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationManager, portAssignmentsManager, nbarNameExtractor, null);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // The version check picks which id set to test: IPFIX records use REQ_ID, and every other
        // version uses REQ_ID_V9.
        return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Delegated to the shared path helper rather than derived from REQ_ID.
        return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder is created per call of getKeyExtractor and shared by every key the returned
        // function builds, so all those calls share its state.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                // The name is added only after the path fields, which keeps the value order the
                // same as KEY_TEMPLATE.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), combinedApplicationExtractor.extract(dataRecord).getName());
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing drops any fields added before the failure, so they do not leak into the
                // next key this shared builder builds.
                dataRecordBuilder.clear();
            }
            // A null key is returned only when building failed.
            return null;
        };
    }
}
