/*
 * Merges two DataRecord instances field by field into a new record assembled by the supplied
 * DataRecordBuilder, following the per-field algorithms of a FlexAggregationAlgorithmDefinition.
 * aggregate walks the union of the first record's template ids and the definition's ids: fields
 * with no algorithm are copied from the first record, fields with an algorithm are combined by
 * SUM, MAX or MIN when both records hold numbers, and each result is written with a type chosen
 * from the field's IPFIX data type. The constructor fixes all four inputs, so each instance serves
 * one pair of records.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataTypes;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Aggregates two <code>DataRecord</code> instances following a <code>FlexAggregationAlgorithmDefinition</code>.
 */
public class FlexIntervalDataAggregationByteBuffer {

    private FlexAggregationAlgorithmDefinition flexAggregationDefinition;
    private DataRecord dataRecord1;
    private DataRecord dataRecord2;
    private DataRecordBuilder dataRecordBuilder;

    /**
     * Creates a new <code>FlexIntervalDataAggregationByteBuffer</code>
     *
     * @param flexAggregationDefinition
     * @param dataRecordBuilder
     * @param dataRecord1
     * @param dataRecord2
     */
    public FlexIntervalDataAggregationByteBuffer(FlexAggregationAlgorithmDefinition flexAggregationDefinition,
                                                 DataRecordBuilder dataRecordBuilder, DataRecord dataRecord1, DataRecord dataRecord2) {
        // All four arguments go through ValidationUtils.checkAllNull before any of them is stored.
        ValidationUtils.checkAllNull(new Object[]{flexAggregationDefinition, dataRecordBuilder, dataRecord1, dataRecord2});
        this.flexAggregationDefinition = flexAggregationDefinition;
        this.dataRecord1 = dataRecord1;
        this.dataRecord2 = dataRecord2;
        this.dataRecordBuilder = dataRecordBuilder;
    }

    /**
     * Aggregates the record values using the provided <code>dataRecordBuilder</code>.
     *
     * @return
     * @throws InvalidDataException
     * @throws com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException
     */
    public DataRecord aggregate() throws InvalidDataException,
            com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        // A set makes an id found in both the template and the definition be handled once; HashSet
        // iteration order is unspecified, so fields reach the builder in no fixed order.
        Set<InfoElementId> infoElementIds = new HashSet<>();
        infoElementIds.addAll(dataRecord1.getTemplate().getInfoElementIds());
        infoElementIds.addAll(flexAggregationDefinition.getInfoElementIds());

        List<InfoElementId> infoElementIdsAsList = new ArrayList<>(infoElementIds);
        for (InfoElementId infoElementId : infoElementIdsAsList) {
            FlexAggregationAlgorithms algorithm = flexAggregationDefinition.getAggregationAlgorithms(infoElementId);

            InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
            if (algorithm == null) {
                // Fields without an algorithm take record1's value as is; record2 is not consulted
                // for them.
                dataRecordBuilder.addFieldValue(infoElement.getId(), dataRecord1.readFieldValue(infoElement));
                continue;
            }

            // A field with an algorithm is left out of the result entirely when either record
            // lacks it.
            if (!dataRecord1.hasInfoElementId(infoElement.getId()) || !dataRecord2.hasInfoElementId(infoElement.getId())) {
                continue;
            }

            Object value1 = dataRecord1.readFieldValue(infoElement);
            Object value2 = dataRecord2.readFieldValue(infoElement);
            // Non-numeric values are likewise skipped rather than combined.
            if (!(value1 instanceof Number) || !(value2 instanceof Number)) {
                continue;
            }

            Number number1 = (Number) value1;
            Number number2 = (Number) value2;

            Number aggregatedNumber = doAlgorithm(algorithm, number1, number2);

            // The output type follows the field's IPFIX data type; a field of any other type is
            // combined but never written to the builder.
            if (IpfixDataTypes.UNSIGNED64.getDataType().equals(infoElement.getFieldDataType().getDataType())) {
                dataRecordBuilder.addFieldValue(infoElement.getId(), new UnsignedLong(aggregatedNumber.longValue()));

            } else if (IpfixDataTypes.UNSIGNED32.getDataType().equals(infoElement.getFieldDataType().getDataType())) {
                // intValue keeps only the low 32 bits, so a sum of 0x100000005 is written as 5.
                dataRecordBuilder.addFieldValue(infoElement.getId(), new UnsignedInteger(aggregatedNumber.intValue()));

            } else if (IpfixDataTypes.SIGNED64.getDataType().equals(infoElement.getFieldDataType().getDataType())) {
                dataRecordBuilder.addFieldValue(infoElement.getId(), new Long(aggregatedNumber.longValue()));
            }
        }

        // The built record takes its band path and time from record1.
        return DataRecord.interpret(dataRecordBuilder.getTemplate(), dataRecordBuilder.build(), dataRecord1.getBandPath(), dataRecord1.getTimeMillis());
    }

    /**
     * Works on long values: SUM of 7 and 12 gives 19, MAX gives 12, MIN gives 7; a SUM past
     * Long.MAX_VALUE wraps to a negative number.
     */
    private static Number doAlgorithm(FlexAggregationAlgorithms algorithm, Number number1, Number number2) {
        if (algorithm == FlexAggregationAlgorithms.SUM) {
            return number1.longValue() + number2.longValue();

        } else if (algorithm == FlexAggregationAlgorithms.MAX) {
            return Math.max(number1.longValue(), number2.longValue());

        } else if (algorithm == FlexAggregationAlgorithms.MIN) {
            return Math.min(number1.longValue(), number2.longValue());
        }

        // Any other algorithm yields 0, which is then written like a real result.
        return 0;
    }
}
