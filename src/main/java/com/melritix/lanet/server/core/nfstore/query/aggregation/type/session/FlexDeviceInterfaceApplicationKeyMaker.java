/*
 * Builds per-interface, per-direction application keys with five fields: exporter id, interface
 * index, the same index again in the QoS interface-name slot, a direction byte and the application
 * name. The constructor fixes the direction. setServices builds the application-name extractor,
 * wrapped with configured overrides. It also builds an adjusted input or output interface-index
 * extractor over per-device interface and IP-address maps converted from the
 * DeviceToInterfaceInfoMap. isSupported checks that the record carries the required ids for its
 * flow version. The key extractor skips records with no adjusted index and writes each field by id
 * through a reused builder. Both extractor fields are null until setServices, so it must run
 * before any extractor is used.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.InterfaceInfoHelper;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexDeviceInterfaceApplicationKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Field order here is the layout of every key this class produces.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_QOS_IF_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * IPFIX ids that must be present: OUTPUT_SNMP and INTERFACE_INDEX, required for both ingress
     * and egress instances.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID =
            CollectionUtils.toImmutableSet(SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.INTERFACE_INDEX.getId());
    /**
     * The NetFlow v9 counterparts, checked for records whose template is not IPFIX.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 =
            CollectionUtils.toImmutableSet(SnmpInfoElementsV9.OUTPUT_SNMP.getId(), SnmpInfoElementsV9.INTERFACE_INDEX.getId());

    /**
     * Null until setServices; it yields the application name after any configured override.
     */
    private transient Extractor<FlexDataRecord, String> combinedApplicationExtractor;
    /**
     * Null until setServices; it resolves the input or output interface index, depending on
     * direction.
     */
    private transient Extractor<DataRecord, UnsignedInteger> adjustdIndexExtractor;
    private final boolean ingress;
    private final UnsignedByte directionByte;

    /**
     * The direction byte is picked once here and written unchanged into every key.
     */
    public FlexDeviceInterfaceApplicationKeyMaker(final boolean ingress) {
        this.ingress = ingress;
       if(ingress) {
            this.directionByte = NFResources.INGRESS_UNSIGNED_BYTE;
        } else {
            this.directionByte = NFResources.EGRESS_UNSIGNED_BYTE;
       }
    }

    public void setServices(final PortAssignmentsManager portAssignmentsManager,
                            final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            ApplicationProjectionFilter applicationProjectionFilter,
                            final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                            final FieldValueOverrideConfig valueOverrideConfig) {
        // Six services are checked; the projection filter and the override config may be null.
        ValidationUtils.checkAllNull(portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, deviceToInterfaceInfoMap);
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplicationAsName(
                customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
        // Wraps the name extractor through FlexKeyMakerUtils.appendOverrider with the override
        // config for the APPLICATION_NAME field, and the wrapped extractor replaces the plain one.
        combinedApplicationExtractor = FlexKeyMakerUtils.appendOverrider(SnmpInfoElements.APPLICATION_NAME,
                combinedApplicationExtractor, valueOverrideConfig);
        // Both maps are keyed by device serial and filled in one pass over the device-to-interface
        // map: integer-keyed interface info and interface IP-address sets.
        final Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap = new HashMap<>();
        final Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap = new HashMap<>();
        deviceToInterfaceInfoMap.entrySetDeviceSerial().forEach(k -> {
            deviceSerialToInterfaceInfoMap.put(k.getKey(), InterfaceInfoHelper.converToIntInterfaceInfoMap(k.getValue()));
            deviceSerialToIpAddressesMap.put(k.getKey(), InterfaceInfoHelper.getInterfaceIpAddressIntSet(k.getValue()));
        });
        // Ingress instances adjust the input interface index and egress instances the output
        // index, using the same two maps.
        if(ingress) {
            adjustdIndexExtractor = DataRecordExtractors.extractAdjustedInputInterfaceIndex(
                    deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap);
        } else {
            adjustdIndexExtractor = DataRecordExtractors.extractAdjustedOutputInterfaceIndex(
                    deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap);
        }
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // A record is supported only if it carries both required ids for its version; for example,
        // a v9 record needs the SnmpInfoElementsV9 OUTPUT_SNMP and INTERFACE_INDEX ids.
        return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public FlexKeyMaker makeNew() {
        return new FlexDeviceInterfaceApplicationKeyMaker(this.ingress);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Always reports the IPFIX id set, whatever version a record has.
        return REQ_ID;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, reused for every record the lambda handles.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return flexDataRecord -> {
            // A null adjusted index means no key, and the builder is left untouched.
            final UnsignedInteger ifIndex = adjustdIndexExtractor.extract(flexDataRecord.getDataRecord());
            if (ifIndex != null) {
                try {
                    final ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_RECORD.extract(flexDataRecord.getDataRecord());
                    // Fields are added by id rather than by position.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), exporterId.getData());
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), ifIndex);
                    // The interface index, not a name, is stored in the QoS interface-name field.
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_QOS_IF_NAME.getId(), ifIndex);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), directionByte);
                    // The name is resolved last, after the four interface fields have been added.
                    final String applicationName = combinedApplicationExtractor.extract(flexDataRecord);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                    return dataRecordBuilder.build();
                }
                catch (final InvalidDataException exc) {
                    // After logging, the builder is cleared so leftover fields do not reach the
                    // next key, and control falls through to return null.
                    LOGGER.error("Unable to build data record", exc);
                    dataRecordBuilder.clear();
                }
            }
            return null;
        };
    }
}
