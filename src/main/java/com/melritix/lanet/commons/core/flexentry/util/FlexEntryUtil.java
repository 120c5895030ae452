package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFByteArray;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLayer2SegmentId;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionMappedField;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPortApplication;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFVxlanSgt;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldDerivedValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldMappedValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataEntryExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.maxmind.geoip.Country;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that read one template field from a flex data entry and return it as a flex
 * value, a legacy value or a JSON-ready value. A failure inside field processing is logged and
 * turned into null rather than thrown.
 */
@SuppressWarnings("unchecked")
public class FlexEntryUtil {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final FlexFlowTemplateConfigurationManager configManager = new FlexFlowTemplateConfigurationManager();
    /**
     * The "ALL" template is loaded once, when the class is loaded. Here it is only used to find
     * the output SNMP field for the QoS interface description.
     */
    private static final FlexFlowTemplateConfiguration template = configManager.getFlexFlowTemplateConfiguration("ALL");
    /**
     * This mapper is only consulted when the field value is null, and it then takes priority over
     * every additional mapper.
     */
    private static final DeviceSerialMapper deviceSerialMapper = new DeviceSerialMapper();

    private FlexEntryUtil() {
        super();
    }

    /**
     * Get a field in legacy format
     *
     * @param flexFlowTemplateField field to get
     * @param flexDataEntry         entry to get field from
     * @param flexFlowOptionsManager  flow options manager for mapped values
     * @return field in legacy format
     * @deprecated legacy
     */
    @Deprecated
    public static Object getValueAtLegacy(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry, FlexFlowOptionsManager flexFlowOptionsManager) {
        // The device serial comes straight from the entry, without field processing or options
        // mapping.
        if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(flexFlowTemplateField.getInfoElementId())) {
            return flexDataEntry.getDeviceSerial();
        } else if (SnmpInfoElements.LIVEACTION_QOS_IF_DESC.getId().equals(flexFlowTemplateField.getInfoElementId())) {
            // QoS interface description: pair the device serial with the output interface value.
        	FlexFlowTemplateField replacementField =
        			template.getFlexFlowTemplateField(SnmpInfoElements.OUTPUT_SNMP.getId());
        	// This branch is outside any try, so the cast assumes the output SNMP field yields an
        	// FFInterface; otherwise the exception reaches the caller. A missing value gives
        	// null.
        	FFInterface ffInterface = (FFInterface) getValueAtLegacy(replacementField, flexDataEntry, flexFlowOptionsManager);
        	if (ffInterface == null) {
        		return null;
        	}
        	MutablePair<DeviceSerial, String> pair = new MutablePair<DeviceSerial,String>(flexDataEntry.getDeviceSerial(), ffInterface.getObjectValue());
        	return pair;
        } else {
            try {
                // A null port assignments manager means FFPortApplication values get no manager
                // attached.
                Object object = processFieldForEntry(flexFlowTemplateField, flexDataEntry, flexFlowOptionsManager, null);
                if (object == null) {
                    return null;
                }
                return object;
            } catch (Exception e) {
                LOGGER.error("", e);
                return null;
            }
        }
    }

    /**
     * Get a field in flex format
     *
     * @param flexFlowTemplateField field to get
     * @param flexDataEntry         entry to get field from
     * @param flexFlowOptionsManager  flow options manager for mapped values
     * @param portAssignmentsManager port assignment manager
     * @return field in flex format
     */
    public static FlexFlowFieldValue<?, ?> getValueAt(FlexFlowTemplateField flexFlowTemplateField,
                                                      FlexDataEntry flexDataEntry,
                                                      FlexFlowOptionsManager flexFlowOptionsManager,
                                                      PortAssignmentsManager portAssignmentsManager) {
        // Any exception ends as a null return, so callers cannot tell a missing field from a
        // failed lookup.
        try {
            FlexFlowFieldValue<?, ?> flexFlowFieldValue = processFieldForEntry(flexFlowTemplateField, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
            if (flexFlowFieldValue == null) {
                return null;
            }
            return flexFlowFieldValue;
        } catch (Exception e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Get a field in json format
     *
     * @param flexFlowTemplateField field to get
     * @param flexDataEntry         entry to get field from
     * @param portAssignmentsManager port assignment manager
     * @return field in json format
     */
    public static Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField,
                                        FlexDataEntry flexDataEntry,
                                        FlexFlowOptionsManager flexFlowOptionsManager,
                                        PortAssignmentsManager portAssignmentsManager) {
        // The empty list means no additional mappers run; only the device serial mapper can apply,
        // and only to null values.
        return getJsonValueAt(flexFlowTemplateField, flexDataEntry, flexFlowOptionsManager, new ArrayList<>(), portAssignmentsManager);
    }

    /**
     * Get a field in json format
     *
     * @param flexFlowTemplateField field to get
     * @param flexDataEntry         entry to get field from
     * @param flexFlowOptionsManager  flow options manager for mapped values
     * @param additionalMappers     additional mappings specific for the context
     * @param portAssignmentsManager port assignment manager
     * @return field in json format
     */
    public static Object getJsonValueAt(
            FlexFlowTemplateField flexFlowTemplateField,
            FlexDataEntry flexDataEntry,
            FlexFlowOptionsManager flexFlowOptionsManager,
            List<FlexFieldMapper> additionalMappers, PortAssignmentsManager portAssignmentsManager) {

        FlexFlowFieldValue<?, ?> flexFlowFieldValue =
                getValueAt(flexFlowTemplateField, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
        Object objectValue = flexFlowFieldValue == null ? null : flexFlowFieldValue.getObjectValue();

        // With a null value, a valid device serial mapper returns at once and no additional mapper
        // runs. Otherwise every valid mapper runs in list order, and each one receives the
        // previous mapper's output.
        if (objectValue == null) {
            if (deviceSerialMapper.isValid(flexFlowTemplateField)) {
                return deviceSerialMapper.getJsonValueAt(flexFlowTemplateField, flexDataEntry,
                        flexFlowOptionsManager, objectValue);
            }
            if (additionalMappers != null && !additionalMappers.isEmpty()) {
                for (FlexFieldMapper flexFieldMapper : additionalMappers) {
                    if (flexFieldMapper.isValid(flexFlowTemplateField)) {
                        objectValue = flexFieldMapper.getJsonValueAt(flexFlowTemplateField, flexDataEntry, flexFlowOptionsManager, objectValue);
                    }
                }
            }
            return objectValue;
        }

        // The flag records whether any mapper touched the value; only a String produced by a
        // mapper skips the display formatter.
        boolean mapped = false;
        if (additionalMappers != null && !additionalMappers.isEmpty()) {
            for (FlexFieldMapper flexFieldMapper : additionalMappers) {
                if (flexFieldMapper.isValid(flexFlowTemplateField)) {
                    objectValue = flexFieldMapper.getJsonValueAt(flexFlowTemplateField, flexDataEntry, flexFlowOptionsManager, objectValue);
                    mapped = true;
                }
            }
        }

        // Numbers and Booleans stay raw, mapped or not, so the JSON keeps their type.
        if (objectValue instanceof Number) {
            return objectValue;
        }

        if (objectValue instanceof Boolean) {
            return objectValue;
        }

        if (mapped && objectValue instanceof String) {
            return objectValue;
        }

        // The formatter gets the original field value, not the mapper output. A mapper result that
        // is not a Number, Boolean or String is therefore dropped here.
        return flexFlowTemplateField.getViewComponents().getDisplayFormatter()
                .getDisplayString(flexFlowFieldValue, Locale.getDefault());
    }

    private static FlexFlowFieldValue<?, ?> processFieldForEntry(FlexFlowTemplateField flexFlowTemplateField,
                                                                 FlexDataEntry flexDataEntry,
                                                        FlexFlowOptionsManager flexFlowOptionsManager, PortAssignmentsManager portAssignmentsManager) {

        // Every call overwrites the entry's technology type and options manager, so the entry
        // reflects the last manager passed in.
        if (flexDataEntry instanceof NetFlowEntry) {
            NetFlowEntry netflowEntry = (NetFlowEntry) flexDataEntry;
            FlowTechnologyType flowTechnologyType = NFUtils.getFlowTechnologyTypeOrUnknown(netflowEntry);
            netflowEntry.setFlowTechnologyType(flowTechnologyType);
            // Inject FlexFlowField manager.
            netflowEntry.setFlexFlowOptionsManager(flexFlowOptionsManager);
        }

        FlexFlowFieldValue<?, ?> ffValue, returnedObject = null;
        // The field's return type must have a constructor taking byte[]. The empty array gives a
        // blank value that carries the type and its dependencies into getFieldValue.
        try {
            // Get the appropriate ff flow field value for the template field.
            ffValue = (FlexFlowFieldValue<?, ?>) flexFlowTemplateField.getReturnType()
                    .getConstructor(byte[].class).newInstance(new Object[]{new byte[0]});
            // Handle extra dependencies for a few special cases, like portApplication or IpAddress ...
            handleSpecialCaseDependencies(ffValue, portAssignmentsManager, flexFlowOptionsManager);
            // Retrieve the info element associated with template field.
            InfoElement<?> infoElement = SnmpInfoElements.getInfoElementMap().get(flexFlowTemplateField.getInfoElementId());

            // Some IEs are not known by the known IE definitions
            if (infoElement != null) {
                // Get the value associated the field, for the given record.
                returnedObject = flexDataEntry.getFieldValue(infoElement, ffValue);
            } else {
                // Info elements missing from the known map are read as raw bytes from the record,
                // translated to the record's flow version if needed.
                byte[] byteArray = FlexEntryUtil.getInfoElementByteArrayOrNull(flexFlowTemplateField.getInfoElementId(), flexDataEntry.getDataRecord());
                if (byteArray != null) {
                    returnedObject = new FFByteArray(byteArray);
                }
            }
            if ((returnedObject == null) && (ffValue != null) && (ffValue instanceof FlexFlowFieldDerivedValue)) {
                // Derived values are computed later, so the blank value is kept.
                returnedObject = ffValue;
            }
            // Derived values need the entry and the info element id for their later evaluation.
            if (returnedObject != null) {
                if (returnedObject instanceof FlexFlowFieldDerivedValue) {
                    ((FlexFlowFieldDerivedValue) returnedObject).setFlexDataEntry(flexDataEntry);
                    ((FlexFlowFieldDerivedValue) returnedObject).setInfoElementId(flexFlowTemplateField.getInfoElementId());
                }
            }

            // Very special case: handle displayString, the "options" value, this is a mapping value,
            // taken straight from the configuration....
            if ((flexFlowOptionsManager != null) && (returnedObject instanceof FlexFlowFieldMappedValue)) {
                // Mapper lookup order: the explicit options key (type plus id) or ALL plus the
                // field id; then the exporter-specific mapping; then UNKNOWN; then every
                // registered technology type. The first non-null mapper wins.
                FlexFlowOptionsMapper mapper = null;
                // Both the key type and the key id must be set for the explicit options key to be
                // used.
                if ((flexFlowTemplateField.getOptionsKeyType() != null) &&
                        (flexFlowTemplateField.getOptionsKeyId() != null)) {
                    String type = flexFlowTemplateField.getOptionsKeyType();
                    InfoElementId optionsId = flexFlowTemplateField.getOptionsKeyId();
                    mapper = flexFlowOptionsManager.getMapping(type, optionsId);
                } else {
                    mapper = flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(),
                            flexFlowTemplateField.getInfoElementId());
                }
                if (mapper != null) {
                    ((FlexFlowFieldMappedValue) returnedObject).setFlexFlowOptionsMapper(mapper);
                }

                // OK, now, if the object is not mapped, but the mapping
                // exists specifically for the given exporter .... then we have
                // the fallback option: when a field is mapped *only* for the current exporter,
                // we can still have it VS when the field is mapped for another exporter (or unmapped elsewhere),
                // we have nothing.
                if (mapper == null) {
                    DeviceSerial deviceSerial = flexDataEntry.getDeviceSerial();
                    ByteBuffer exporterIdOrNull = flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
                    // An exporter id in the record overrides the entry's device serial for the
                    // per-exporter lookup.
                    if (exporterIdOrNull != null) {
                        deviceSerial = new ExporterId(exporterIdOrNull).toDeviceSerial();
                    }
                    mapper = flexFlowOptionsManager.getMapping(deviceSerial,
                            FlowTechnologyType.ALL.getDisplayName(),
                            flexFlowTemplateField.getInfoElementId());
                    if (mapper != null) {
                        ((FlexFlowFieldMappedValue) returnedObject).setFlexFlowOptionsMapper(mapper);
                    }
                }
                if (mapper == null) {
                    mapper = flexFlowOptionsManager.getMapping(FlowTechnologyType.UNKNOWN.getDisplayName(),
                            flexFlowTemplateField.getInfoElementId());
                    if (mapper == null) {
                        // Last resort hook for IPFIX not identified, but have a mapping from another tech.
                        List<String> allTypes = FlowTechnologyTypeDefinitionManager.getAllTypeNames();
                        // The first type in getAllTypeNames() order with a mapping wins, so that
                        // order decides between conflicting mappings.
                        Iterator i = allTypes.iterator();
                        while (i.hasNext()) {
                            String type = (String) i.next();
                            mapper = flexFlowOptionsManager.getMapping(type,
                                    flexFlowTemplateField.getInfoElementId());
                            if (mapper != null) {
                                ((FlexFlowFieldMappedValue)returnedObject).setFlexFlowOptionsMapper(mapper);
                                break;
                            }
                        }
                    } else {
                        ((FlexFlowFieldMappedValue) returnedObject).setFlexFlowOptionsMapper(mapper);
                    }
                }
            }

            // A value found by any route is returned even if no mapper was attached to it.
            if (returnedObject != null) {
                return returnedObject;
            }

            // Reached only when nothing else produced a value; the extractor gets a last chance to
            // build an IP address from the entry.
            Extractor<FlexDataEntry, FFIpAddress> flexDataEntryFFIpAddressExtractor =
                    FlexDataEntryExtractors.extractFFIpAddress(flexFlowTemplateField.getInfoElementId());
            FFIpAddress extractedIp = flexDataEntryFFIpAddressExtractor.extract(flexDataEntry);
            if (extractedIp == null) {
                return returnedObject;
            }

            // Here the options manager is used without a null check. With a null manager this
            // throws, and the catch below returns null.
            FlexFlowOptionsMapper mapper = flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), flexFlowTemplateField.getInfoElementId());
            if (mapper != null) {
                extractedIp.setFlexFlowOptionsMapper(mapper);

            }
            return extractedIp;

        } catch (Exception e) {
            LOGGER.error("unable to get field value", e);
            return null;
        }
    }

    /**
     * Attaches the extra collaborators that some blank values need before getFieldValue runs. For
     * IP, VXLAN SGT and layer-2 segment values the options manager must be non-null, otherwise
     * processFieldForEntry ends in null.
     */
    private static void handleSpecialCaseDependencies(FlexFlowFieldValue<?, ?> ffValue,
                                                      PortAssignmentsManager portAssignmentManager,
                                                      FlexFlowOptionsManager flexFlowOptionsManager) {
        if (ffValue instanceof FFPortApplication) {
            if (portAssignmentManager != null) {
                ((FFPortApplication) ffValue).setPortAssignmentsManager(portAssignmentManager);
            }
        } else if (ffValue instanceof FFIpAddress) {
            // This is a generic IP, we want to remap the info element id of the field
            // to the V4 address.
            FFIpAddress ffIpAddress = (FFIpAddress) ffValue;
            // Every generic IP value uses the IPv4 source address mapping, whatever the field's
            // own info element id.
            ffIpAddress.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(
                    FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_SRC_ADDR.getId()));
        } else if (ffValue instanceof FFVxlanSgt) {
            FFVxlanSgt ffVxlanSgt = (FFVxlanSgt) ffValue;
            ffVxlanSgt.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(
                    FlowTechnologyType.ALL.getDisplayName(),
                    SnmpInfoElements.VXLAN_SGT.getId()));
        } else if (ffValue instanceof FFLayer2SegmentId) {
            FFLayer2SegmentId ffLayer2SegmentId = (FFLayer2SegmentId) ffValue;
            ffLayer2SegmentId.setFlexFlowOptionsMapper(flexFlowOptionsManager.getMapping(
                    FlowTechnologyType.ALL.getDisplayName(),
                    SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId()));
        }
    }

    /**
     * The mapped value and its text must be non-null. A "(" with no ")" after it makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public static Country getCountry(FFLiveActionMappedField mappedCountry) {
        Country country = null;
        String code = mappedCountry.getObjectValue();
        if (code.contains("(")) {
            // "Metropolitan France (FR)"
            code = code.substring(code.indexOf("(") + 1, code.indexOf(")"));
            country = CountryParser.getCountryFromCode(code);
        } else {
            // or maybe "FR", or "235", or "Lebanon"?
            try {
                // Text that parses as an integer is treated as an encoded country code; any other
                // text is looked up as a country name.
                int encodedCode = Integer.parseInt(code);
                code = CountryCodeEncoder.decode(encodedCode);
                country = CountryParser.getCountryFromCode(code);
            } catch (NumberFormatException e) {
                country = CountryParser.getCountryFromName(code);
            }
        }
        return country;
    }

    /**
     * Returns "CODE/Name", for example "FR" and "France" give "FR/France". It returns "-" for
     * null, for unsupported types and for the code "--", and "Unknown" only when a mapped field
     * cannot be resolved to a country.
     */
    public static String resolveCountry(Object value) {
        String countryText = "-";
        if (value instanceof LiveActionCountry) {
            LiveActionCountry country = (LiveActionCountry) value;
            if (!"--".equals(country.getCode())) {
                countryText = country.getCode() + "/" + country.getName();
            }
        } else if (value instanceof FFCountry) {
            LiveActionCountry country = ((FFCountry) value).getObjectValue();
            if ((country != null) &&
                    !"--".equals(country.getCode())) {
                countryText = country.getCode() + "/" + country.getName();
            }
        } else if (value instanceof FFDefaultStringValue) {
            String code = ((FFDefaultStringValue) value).getObjectValue();
            Country country = CountryParser.getCountryFromCode(code);
            if (country != null) {
                LiveActionCountry laCountry = new LiveActionCountry(country.getCode(), country.getName());
                if (!"--".equals(laCountry.getCode())) {
                    // Only names parsed here are capitalized; LiveActionCountry and FFCountry
                    // names are used as given.
                    countryText = laCountry.getCode() + "/" + StringUtils.capitalize(laCountry.getName());
                }
            }
        } else if (value instanceof FFLiveActionMappedField) {
            Country country = getCountry((FFLiveActionMappedField) value);
            if (country != null) {
                LiveActionCountry laCountry = new LiveActionCountry(country.getCode(), country.getName());
                if (!"--".equals(laCountry.getCode())) {
                    countryText = laCountry.getCode() + "/" + StringUtils.capitalize(laCountry.getName());
                }
            } else {
                // Country could not be resolved
                countryText = "Unknown";
            }
        }
        return countryText;
    }

    /**
     * Get the value of an InfoElement {@link InfoElement}, from a {@link DataRecord}, as a byte array.
     * <br>
     * This method allow to retrieve specific info elements, related to vendors, that are not know by liveaction.
     *
     * @param infoElementId The info element id to get resource of
     * @param dataRecord  Record where the information element could be retrieved.
     * @return A byte array containing the byte representation of this field value.
     * @see DataRecord#getFieldDataOrNull(InfoElementId)
     */
    public static byte[] getInfoElementByteArrayOrNull(InfoElementId infoElementId, DataRecord dataRecord) {
        ValidationUtils.checkNull(infoElementId);
        ValidationUtils.checkNull(dataRecord);

        FlowVersion actualFlowVersion = dataRecord.getTemplate().getFlowVersion();
        InfoElementType actualInfoElementType = actualFlowVersion.getInfoElementType();
        InfoElementId actualInfoElementId;

        // An id from another info element family than the record's flow version is translated to
        // that version's id before the lookup.
        if (!actualInfoElementType.equals(infoElementId.getInfoElementType())) {
            actualInfoElementId = SnmpInfoElements.getInfoElementId(actualFlowVersion, infoElementId);
        } else {
            actualInfoElementId = infoElementId;
        }

        ImmutableByteBuffer byteBuffer = dataRecord.getFieldDataOrNull(actualInfoElementId);

        if (byteBuffer != null) {
            return byteBuffer.toByteArray();
        }

        return null;
    }

}
