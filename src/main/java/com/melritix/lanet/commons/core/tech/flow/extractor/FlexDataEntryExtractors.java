package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Map;

/**
 * Provides extractors to extract data from {@link FlexDataEntry} objects.
 */
public final class FlexDataEntryExtractors {

    private FlexDataEntryExtractors() {
    }

    /**
     * A method reference has no value-based equals, while an enum constant does, so the constant
     * is passed along with it as its identity.
     */
    private enum FunctionIdentities {
        FLEX_DATA_ENTRY_GET_DATA_RECORD
    }

    /**
     * Must stay above the IP extractors. Static fields initialize in textual order, and
     * createIpAddressExtractor reads DATA_RECORD through fromDataRecordExtractor, so moving this
     * below them would make DATA_RECORD null there.
     */
    private static final PortableExtractor<FlexDataEntry, DataRecord> DATA_RECORD = PortableExtractor.extractOrNull(
            (SerializableFunction<FlexDataEntry, DataRecord>) FlexDataEntry::getDataRecord,
            FunctionIdentities.FLEX_DATA_ENTRY_GET_DATA_RECORD
    ).optimize();


    /**
     * Each chain is built and optimized once, at class initialization, and shared by all callers.
     */
    private static final PortableExtractor<FlexDataEntry, FFIpAddress> SOURCE_IP_ADDRESS = createIpAddressExtractor(DataRecordExtractors.SOURCE_IP_ADDRESS).optimize();
    private static final PortableExtractor<FlexDataEntry, FFIpAddress> DEST_IP_ADDRESS = createIpAddressExtractor(DataRecordExtractors.DEST_IP_ADDRESS).optimize();
    private static final PortableExtractor<FlexDataEntry, FFIpAddress> NEXT_HOP_IP_ADDRESS = createIpAddressExtractor(DataRecordExtractors.NEXT_HOP_IP_ADDRESS).optimize();

    private static final Map<InfoElementId, PortableExtractor<FlexDataEntry, FFIpAddress>> INFO_ELEMENT_ID_IP_ADDRESS_EXTRACTOR_MAP;

    static {
        // Runs after the extractors above are initialized, so the map never holds null values.
        final ImmutableMapBuilder<InfoElementId, PortableExtractor<FlexDataEntry, FFIpAddress>> builder = new ImmutableMapBuilder<>();
        builder.put(FlexFlowTemplateConfiguration.GENERAL_IP_SRC_ADDR, SOURCE_IP_ADDRESS);
        builder.put(FlexFlowTemplateConfiguration.GENERAL_IP_DST_ADDR, DEST_IP_ADDRESS);
        builder.put(FlexFlowTemplateConfiguration.GENERAL_IP_NEXT_HOP, NEXT_HOP_IP_ADDRESS);
        INFO_ELEMENT_ID_IP_ADDRESS_EXTRACTOR_MAP = builder.freeze();
    }

    /**
     * Get an extractor capable of extracting IP addresses from FlexDataEntry entries for a specific field
     * type.
     * <p>
     * Supported field types are :
     * <ul>
     * <li>{@link FlexFlowTemplateConfiguration#GENERAL_IP_SRC_ADDR}</li>
     * <li>{@link FlexFlowTemplateConfiguration#GENERAL_IP_DST_ADDR}</li>
     * <li>{@link FlexFlowTemplateConfiguration#GENERAL_IP_NEXT_HOP}</li>
     * </ul>
     *
     * @param id Field type to extract.
     * @return Returns the extractor, or the <code>NULL</code> extractor if this field type is unsupported.
     */
    public static PortableExtractor<FlexDataEntry, FFIpAddress> extractFFIpAddress(InfoElementId id) {
        ValidationUtils.checkNull(id);

        // Unsupported ids get the null extractor, not null, so callers can always apply the
        // result.
        return INFO_ELEMENT_ID_IP_ADDRESS_EXTRACTOR_MAP.getOrDefault(id, PortableExtractor.extractNull());
    }

    /**
     * Transforms an extractor to operate directly on {@link FlexDataEntry} objects, by first extracting the
     * entry's {@link DataRecord}.
     *
     * @param extractor Extractor of fields from {@link DataRecord} objects.
     * @return Returns a new extractor remapping the values of the original extractor to {@link FlexDataEntry} source
     * objects.
     */
    public static <T> PortableExtractor<FlexDataEntry, T> fromDataRecordExtractor(PortableExtractor<DataRecord, T> extractor) {
        ValidationUtils.checkNull(extractor);

        // Every extractor returned here starts from the same shared, already optimized
        // DATA_RECORD.
        return DATA_RECORD.andThen(extractor);
    }

    /**
     * Converts an extractor for {@link IpAddress} to {@link FFIpAddress}.
     *
     * @param ipAddressExtractor Extractor source.
     * @return Returns the extractor.
     */
    private static PortableExtractor<FlexDataEntry, FFIpAddress> createIpAddressExtractor(
            final PortableExtractor<DataRecord, IpAddress> ipAddressExtractor
    ) {
        ValidationUtils.checkNull(ipAddressExtractor);

        // The explicit type argument fixes T to IpAddress so that the following andThen accepts
        // IP_ADDRESS_TO_FF_IP_ADDRESS.
        return FlexDataEntryExtractors.<IpAddress>fromDataRecordExtractor(ipAddressExtractor)
                .andThen(GeneralExtractors.IP_ADDRESS_TO_FF_IP_ADDRESS);
    }

}
