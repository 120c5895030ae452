/*
 * Turns flex data entries into an in-memory Recordset with one record per entry. The key and
 * summary ids are first resolved to InfoElements, and those elements define the recordset's fields
 * and its primary index. Each distinct element gets one extractor, built once, and each entry's
 * DataRecord is then written through a single appender. Field names come only from
 * getKeyFromInfoElement, so the schema built in createNewRecordset and the values written later
 * always agree on names.
 */
package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flex.FlexUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestReportFlexRecordsetUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only UnsignedInteger, UnsignedLong and String have an entry here; these are the field type
     * strings given to each FieldDef.
     */
    private static final ImmutableMap<Class, String> typeToTypeStringMap;
    static {
        ImmutableMapBuilder<Class, String> mapBuilder = new ImmutableMapBuilder<>();
        mapBuilder.put(UnsignedInteger.class, "int");
        mapBuilder.put(UnsignedLong.class, "long");
        mapBuilder.put(String.class, "string");
        typeToTypeStringMap = mapBuilder.freeze();
    }

    public static final String RECORDSET_PRIMARY_INDEX_DEFAULT = "defaultIndex";
    public static final String DEFAULT_KEY_LETTER = "F";

    /**
     * Create a recordset from a list of flow data entry using the provided InfoElementIds as key
     * and summary data
     *
     * @param flexDataEntries - raw flow data
     * @param keys            - info element ids to use as keys in the recordset
     * @param summaryData     - info element ids to use as summary data in the recordset
     * @return recordset
     */
    public static Recordset convertFlexDataEntriesToRecordset(List<FlexDataEntry> flexDataEntries, List<InfoElementId> keys, List<InfoElementId> summaryData) {
        ValidationUtils.checkAllNull(flexDataEntries, keys, summaryData);
        List<InfoElement<?>> keyInfoElements = keys.stream().map(infoElementId -> FlexUtils.readInfoElement(infoElementId)).collect(Collectors.toList());
        List<InfoElement<?>> summaryDataInfoElements = summaryData.stream().map(infoElementId -> FlexUtils.readInfoElement(infoElementId)).collect(Collectors.toList());
        // Merging into a set means an element listed as both key and summary is extracted and
        // written once per record. The set's iteration order does not matter, because values are
        // set by field name.
        Set<InfoElement<?>> allInfoElements = new HashSet<>();
        allInfoElements.addAll(keyInfoElements);
        allInfoElements.addAll(summaryDataInfoElements);

        Recordset recordset = createNewRecordset(keyInfoElements, summaryDataInfoElements);
        RecordWriter appender = recordset.createAppender();
        // Building the extractors up front lets every entry reuse them instead of building them
        // again for each record.
        Map<InfoElement, Extractor> infoElementExtractorMap = new HashMap<>();
        allInfoElements.forEach(infoElement -> infoElementExtractorMap.put(infoElement, getExtractorForInfoElement(infoElement)));

        // Every field is set on the appender for one entry before commit appends it as a record.
        // For example, with key id 5 and summary id 7, each entry yields one record with fields F5
        // and F7.
        flexDataEntries.stream().map(FlexDataEntry::getDataRecord).forEach(dataRecord -> {
            allInfoElements.forEach(infoElement -> appender.setFieldValue(
                    getKeyFromInfoElement(infoElement),
                    infoElementExtractorMap.get(infoElement).extract(dataRecord)
            ));
            appender.commit();
        });

        return recordset;
    }

    /**
     * Create a recordset using provided List<InfoElement> as keys
     *
     * @param keyInfoElements     - info elements used as key fields and for the primary index
     * @param summaryInfoElements - info elements added as further fields unless already used as keys
     * @return empty recordset with the appropriate fields created
     */
    private static Recordset createNewRecordset(List<? extends InfoElement<?>> keyInfoElements,
                                                List<? extends InfoElement<?>> summaryInfoElements) {
        ValidationUtils.checkAllNull(keyInfoElements, summaryInfoElements);
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        // Key fields are added first, in the order of the key list, using the two-argument
        // FieldDef.
        keyInfoElements.forEach(infoElement ->
                recordset.addField(new FieldDef(
                        getKeyFromInfoElement(infoElement),
                        typeToTypeStringMap.get(infoElement.getFieldDataType().getDataType())
                )));
        summaryInfoElements.forEach(infoElement -> {
            // A summary element that is also a key is skipped, so its field name is never added
            // twice.
            if (!keyInfoElements.contains(infoElement)) {
                recordset.addField(new FieldDef(
                        getKeyFromInfoElement(infoElement),
                        typeToTypeStringMap.get(infoElement.getFieldDataType().getDataType()),
                        true
                ));
            }
        });
        // The primary index covers the key field names in the same order as the key list.
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex(RECORDSET_PRIMARY_INDEX_DEFAULT,
                keyInfoElements.stream().map(keyInfoElement -> getKeyFromInfoElement(keyInfoElement)).collect(Collectors.toList()),
                true));
        return recordset;
    }

    private static Extractor<DataRecord, ?> getExtractorForInfoElement(InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);
        // Unsigned values are unwrapped to plain numbers, with -1 treated as a missing value
        Extractor<DataRecord, ?> dataRecordExtractor = DataRecordExtractors.extractInfoElement(infoElement);
        Class<?> dataType = infoElement.getFieldDataType().getDataType();
        // The unsigned checks come first, so the DEVICE_SERIAL branch is reached only when the
        // element's data type is neither unsigned class.
        if (UnsignedInteger.class.equals(dataType)) {
            dataRecordExtractor = dataRecordExtractor.andThen(Extractor.forFunction(extractedValue -> {
                // The check uses the value's runtime class, so a value of any other class passes
                // through unchanged.
                if (UnsignedInteger.class.equals(extractedValue.getClass())) {
                    UnsignedInteger integerValue = (UnsignedInteger) extractedValue;
                    return integerValue.intValue() == -1 ? null : integerValue.intValue();
                }
                return extractedValue;
            }));
        } else if (UnsignedLong.class.equals(dataType)) {
            dataRecordExtractor = dataRecordExtractor.andThen(Extractor.forFunction(extractedValue -> {
                if (UnsignedLong.class.equals(extractedValue.getClass())) {
                    UnsignedLong longValue = (UnsignedLong) extractedValue;
                    return longValue.longValue() == -1L ? null : longValue.longValue();
                }
                return extractedValue;
            }));
        } else if (SnmpInfoElements.DEVICE_SERIAL.equals(infoElement)) {
            return DataRecordExtractors.EXPORTER_ID_FROM_RECORD_AS_STRING;
        }
        return dataRecordExtractor;
    }

    public static String getKeyFromInfoElement(InfoElement<?> infoElement) {
        // Example: an element whose id value is 12 gets the field name "F12".
        return DEFAULT_KEY_LETTER + Long.toString(infoElement.getId().getValue());
    }
}
