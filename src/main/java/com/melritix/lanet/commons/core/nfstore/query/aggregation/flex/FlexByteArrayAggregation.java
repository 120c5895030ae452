package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.math.ByteArrayMath;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides a medium map flex aware algorithms specific to flex aggregation algorithms, as well as helps Flex Aggregation methods determine which method
 * should be used.
 */
public class FlexByteArrayAggregation {

    private FlexAggregationAlgorithmDefinition flexAggregationDefinition;
    private DataRecordBuilder dataRecordBuilder;
    private FlexByteArrayAggregationTemplate byteArrayAgggregationTemplate;

    /**
     * Position arrays for each algorithm are fetched once from the template and passed unchanged
     * to every multiOper call.
     */
    private final int[] addMsbs;
    private final int[] addLsbs;
    private final int[] maxMsbs;
    private final int[] maxLsbs;
    private final int[] minMsbs;
    private final int[] minLsbs;
    /**
     * Scratch array overwritten by every byte-array merge. This, together with the shared builder
     * cleared on each call, means one instance must not merge concurrently.
     */
    private byte[] performanceByteArray;

    private final boolean isByteArrayAggregationCompatible;

    /**
     * Construct the object.
     */
    public FlexByteArrayAggregation(final FlexByteArrayAggregationTemplate byteArrayAgggregationTemplate) {

        this.byteArrayAgggregationTemplate = byteArrayAgggregationTemplate;

        flexAggregationDefinition = this.byteArrayAgggregationTemplate.getAggregationDefinition();
        dataRecordBuilder = this.byteArrayAgggregationTemplate.getDataRecordBuilder();

        Pair<int[], int[]> addMsbLsbs = this.byteArrayAgggregationTemplate.getMsbLsbPositions(FlexAggregationAlgorithms.SUM);
        addMsbs = addMsbLsbs.getFirst();
        addLsbs = addMsbLsbs.getSecond();

        Pair<int[], int[]> maxMsbLsbs = this.byteArrayAgggregationTemplate.getMsbLsbPositions(FlexAggregationAlgorithms.MAX);
        maxMsbs = maxMsbLsbs.getFirst();
        maxLsbs = maxMsbLsbs.getSecond();

        Pair<int[], int[]> minMsbLsbs = this.byteArrayAgggregationTemplate.getMsbLsbPositions(FlexAggregationAlgorithms.MIN);
        minMsbs = minMsbLsbs.getFirst();
        minLsbs = minMsbLsbs.getSecond();

        isByteArrayAggregationCompatible = this.byteArrayAgggregationTemplate.isByteArrayAggregationCompatible();
    }

    /**
     * Aggregate the data.
     */
    public DataRecord aggregate(final DataRecord dr1, final DataRecord dr2) throws Exception {
        // The path is fixed at construction by the template, not decided per record.
        if (isByteArrayAggregationCompatible) {
            return aggregateByteArrayMethod(dr1, dr2);
        } else {
            return aggregateFlexIntervalDataMethod(dr1, dr2);
        }
    }

    /**
     * Is byte array aggregation compliant.
     */
    public boolean isByteArrayAggregationCompatible() {
        return isByteArrayAggregationCompatible;
    }

    private DataRecord aggregateByteArrayMethod(final DataRecord dr1, final DataRecord dr2) throws Exception {
        byte[] ba1 = dr1.getBuffer().toByteArray();
        byte[] ba2 = dr2.getBuffer().toByteArray();

        // Starts as a copy of dr1, so any byte multiOper does not write keeps dr1's value. ba1
        // itself is left unchanged.
        performanceByteArray = Arrays.copyOf(ba1, ba1.length);
        ByteArrayMath.multiOper(ba1, ba2, performanceByteArray, addMsbs, addLsbs, maxMsbs, maxLsbs, minMsbs, minLsbs);
        ImmutableByteBuffer b3 = ByteBufferUtils.toImmutableByteBuffer(performanceByteArray);

        // Read back with the builder's template, so both inputs are taken to have that layout.
        // Band path and time come from dr1, and dr2's are dropped.
        return DataRecord.interpret(dataRecordBuilder.getTemplate(), b3, dr1.getBandPath(), dr1.getTimeMillis());
    }

    private DataRecord aggregateFlexIntervalDataMethod(final DataRecord dr1, final DataRecord dr2) throws Exception {
        // Clears fields left in the shared builder by the previous call.
        dataRecordBuilder.clear();

        // Iterates the template's ids, not the records', in HashSet order.
        Set<InfoElementId> infoElementIds = new HashSet<InfoElementId>(dataRecordBuilder.getTemplate().getInfoElementIds());
        Set<InfoElementId> aggregateInfoElementIds = new HashSet<InfoElementId>(flexAggregationDefinition.getInfoElementIds());

        // A fresh accumulator per call, so values from earlier merges never mix in.
        FlexIntervalDataImpl totalIntervalFlexData = new FlexIntervalDataImpl(flexAggregationDefinition, true, 0L);

        // Go through each field, check if and how it needs aggregating.
        for (InfoElementId infoElementId : infoElementIds) {

            // Check if both records contain this info element id; fields missing from either record are skipped.
            if (dr1.hasInfoElementId(infoElementId) && dr2.hasInfoElementId(infoElementId)) {

                // If the data needs aggregated process it using the FlexIntervalData aggregation
                // methods.
                if (aggregateInfoElementIds.contains(infoElementId)) {

                    // Both values are widened to long and fed to the same accumulator, which
                    // combines them using the field's algorithm.
                    long longValue1 = FFDataHelper.byteBufferToLong(dr1.getFieldData(infoElementId));
                    totalIntervalFlexData.aggregate(infoElementId, longValue1);
                    long longValue2 = FFDataHelper.byteBufferToLong(dr2.getFieldData(infoElementId));
                    totalIntervalFlexData.aggregate(infoElementId, longValue2);

                    // Get the aggregate value from the aggregation methods.
                    Long aggregatedValue = totalIntervalFlexData.getAggregatedValue(infoElementId);

                    // If the aggregate value was null, fall back to the entry count for the total flows
                    // field, otherwise to a 0 value.
                    if (aggregatedValue == null) {
                        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                            aggregatedValue = totalIntervalFlexData.getEntryCount();
                        } else {
                            aggregatedValue = 0L;
                        }
                    }

                    // Using the data record dataRecordBuilder's template, setup the
                    // new aggregated value.
                    int length = dataRecordBuilder.getTemplate().getFieldLength(infoElementId);
                    // Re-encodes the result at the template's field width. For example, SUM of 3
                    // and 4 in a 2-byte field is written as the 2-byte value 7, then read back
                    // through the element's data type.
                    ArrayExpandableByteBuffer aebb = new ArrayExpandableByteBuffer(length);
                    ByteBufferUtils.putIntegerTypeWithLength(aggregatedValue, length, aebb);

                    // Determine the info element (which contains a field data type) and from that
                    // create the Object value from the field.
                    InfoElement<Object> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
                    FieldDataType<Object> dataType = infoElement.getFieldDataType();
                    Object aggregatedValueObject = dataType.readFieldValue(aebb);

                    // Finally the field is added into the DataRecordBuilder and we continue.
                    dataRecordBuilder.addFieldValue(infoElementId, aggregatedValueObject);
                } else {

                    // The field does not require aggregating so we generically assume that dr1 and
                    // dr2 are the same because they are part of the same conversation. We take the
                    // value of dr1 and go on.
                    @SuppressWarnings("rawtypes")
                    InfoElement ie = SnmpInfoElements.getInfoElement(infoElementId);

                    @SuppressWarnings("unchecked")
                    Object readField = dr1.readFieldValue(ie);

                    dataRecordBuilder.addFieldValue(infoElementId, readField);
                }
            }
        }

        // Fields missing from either record are absent from the result. Band path and time come
        // from dr1.
        return DataRecord.interpret(dataRecordBuilder.getTemplate(), dataRecordBuilder.build(), dr1.getBandPath(), dr1.getTimeMillis());
    }
}
