package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a template for the aggregation of byte arrays. It precomputes the byte
 * positions of each info element within a fixed-length record and groups them by
 * aggregation algorithm.
 */
public class FlexByteArrayAggregationTemplate {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This is the {@link DataRecordBuilder} from which the rest of the
     * values below were derived.
     */
    private final DataRecordBuilder dataRecordBuilder;

    /**
     * This is the {@link Template} associated with the current
     * {@link DataRecordBuilder}.
     */
    private final Template template;

    /**
     * This gives the position of the MSB (most significant byte) and LSB
     * (least significant byte) for each field.
     */
    private final ImmutableMap<InfoElementId, int[]> msbLsbPos;

    /**
     * This is the {@link FlexAggregationAlgorithmDefinition} given at construction.
     */
    private final FlexAggregationAlgorithmDefinition aggregationDefinition;

    /**
     * This gives the positions of the MSB (most significant byte) and LSB
     * (least significant byte) for each aggregation algorithm. To summarize,
     * this is a mapping from an algorithm to a pair of arrays. The first array is
     * a sorted array of MSB positions. The second array is a sorted array of LSB
     * positions.
     *
     * The ordering between the MSB's and the LSB's is maintained. Better explained
     * via example: If the MSB array is [3, 5, 6] and the LSB array is [4, 7, 8]
     * then this means that the fields at [3, 4], [5, 7], and [6, 8] should be
     * processed by this aggregation algorithm.
     */
    private final Map<FlexAggregationAlgorithms, Pair<int[], int[]>> msbLsbAlgorithms;

    /**
     * If so, we can use the faster byte-array (byte buffer) aggregation methods.
     */
    private final boolean isByteArrayAggregationCompatible;

    /**
     * This is the constructor used for this class, taking a
     * {@link DataRecordBuilder} and a {@link FlexAggregationAlgorithmDefinition},
     * and constructing {@link Map}s for future use in processing.
     *
     * For each aggregation algorithm, the MSB and LSB lists in
     * {@link #msbLsbAlgorithms} are sorted in ascending order.
     *
     * @param dataRecordBuilder This is the {@link DataRecordBuilder} from which this
     *                          {@link FlexByteArrayAggregationTemplate} will get its
     *                          {@link #template}.
     * @param aggregationDefinition This is the {@link FlexAggregationAlgorithmDefinition}
     *                              which will be stored for future use in processing.
     */
    public FlexByteArrayAggregationTemplate(DataRecordBuilder dataRecordBuilder, FlexAggregationAlgorithmDefinition aggregationDefinition) {
        // Starts true and is cleared if the info element order cannot be read or an aggregated
        // element is missing from the record. Variable-length templates are excluded last, at the
        // end of the constructor.
        boolean isCompatible = true;

        this.dataRecordBuilder = dataRecordBuilder;
        this.aggregationDefinition = aggregationDefinition;

        this.template = this.dataRecordBuilder.getTemplate();

        /*
         * Compute the byte range of each field. Fields are laid out one after
         * another in info element order, starting at position 0.
         */
        ImmutableMapBuilder<InfoElementId, int[]> msbLsbBuilder = new ImmutableMapBuilder<InfoElementId, int[]>(true);
        // Starts empty so that, if reading the order throws, the layout loop runs zero times and
        // msbLsbPos stays empty.
        Map<Integer, InfoElement<?>> infoElementOrder = new HashMap<Integer, InfoElement<?>>();

        try {
            infoElementOrder = dataRecordBuilder.getInfoElementOrder();
        } catch (InvalidDataException e) {
            LOGGER.error("Invalid data exception occurred while attempting to get the info element order.", e);
            isCompatible = false;
        }

        // With lastLsb at -1, the general branch would also give the first field [0, maxLength -
        // 1].
        int lastLsb = -1;
        Set<Integer> keySet = infoElementOrder.keySet();
        List<Integer> orderedKeys = new ArrayList<Integer>(keySet);
        // Positions are assigned in ascending order key, not in HashMap iteration order. Without
        // this sort the byte offsets would be scrambled.
        Collections.sort(orderedKeys);
        for (int i = 0; i < orderedKeys.size(); ++i) {
            Integer order = orderedKeys.get(i);
            InfoElement<?> element = infoElementOrder.get(order);
            InfoElementId id = element.getId();
            // Each field reserves its data type's maximum length, so offsets are fixed for every
            // record. For example, lengths 4, 2 and 8 give [0, 3], [4, 5] and [6, 13].
            int maxLength = element.getFieldDataType().getMaxLength();

            int[] msbLsb = new int[2];
            if (i == 0) {
                msbLsb[0] = 0;
                msbLsb[1] = maxLength - 1;
                lastLsb = msbLsb[1];
                msbLsbBuilder.put(id, msbLsb);
            } else {
                msbLsb[0] = lastLsb + 1;
                lastLsb = lastLsb + maxLength;
                msbLsb[1] = lastLsb;
                msbLsbBuilder.put(id, msbLsb);
            }
        }

        this.msbLsbPos = msbLsbBuilder.freeze();

        Map<FlexAggregationAlgorithms, Pair<List<Integer>, List<Integer>>> msbst = new HashMap<FlexAggregationAlgorithms, Pair<List<Integer>, List<Integer>>>();

        FlexAggregationAlgorithms aggAlgo;
        List<Integer> msb;
        List<Integer> lsb;
        int[] msbLsb;
        Pair<List<Integer>, List<Integer>> o;

        // Extract all of the usable MSBs and LSBs per aggregation algorithm.
        for (InfoElementId infoElementId : this.aggregationDefinition.getInfoElementIdsAsList()) {
            // If any of the aggregated IEs isn't in the record, byte array aggregation isn't possible.
            if (!this.msbLsbPos.containsKey(SnmpInfoElements.getInfoElementId(template.getFlowVersion(), infoElementId))) {
                isCompatible = false;
                // Later elements are skipped, so msbLsbAlgorithms may hold only the algorithms
                // seen so far. The template is marked incompatible anyway.
                break;
            }

            aggAlgo = this.aggregationDefinition.getAggregationAlgorithms(infoElementId);

            // The list pair for an algorithm is created the first time an element using it is
            // seen, and then reused.
            o = msbst.get(aggAlgo);

            if (o == null) {
                msb = new ArrayList<Integer>();
                lsb = new ArrayList<Integer>();
                o = new MutablePair<List<Integer>, List<Integer>>(msb, lsb);
                msbst.put(aggAlgo, o);
            }

            msb = o.getFirst();
            lsb = o.getSecond();

            msbLsb = this.msbLsbPos.get(SnmpInfoElements.getInfoElementId(template.getFlowVersion(), infoElementId));

            msb.add(msbLsb[0]);
            lsb.add(msbLsb[1]);
        }

        /*
         * These Lists need to be sorted from lowest to highest. In some cases,
         * this is already true. In other cases, it isn't.
         */
        ImmutableMapBuilder<FlexAggregationAlgorithms, Pair<int[], int[]>> msbLsbAlgorithmsBuilder = new ImmutableMapBuilder<FlexAggregationAlgorithms, Pair<int[], int[]>>();
        // Fields never overlap, so ascending MSB order matches ascending LSB order. Sorting each
        // list on its own therefore keeps MSB[x] paired with LSB[x].
        for (Map.Entry<FlexAggregationAlgorithms, Pair<List<Integer>, List<Integer>>> e : msbst.entrySet()) {
            List<Integer> msbs = e.getValue().getFirst();
            Collections.sort(msbs);
            int[] msbsArray = toPrimitiveIntArray(msbs);
            List<Integer> lsbs = e.getValue().getSecond();
            Collections.sort(lsbs);
            int[] lsbsArray = toPrimitiveIntArray(lsbs);
            msbLsbAlgorithmsBuilder.put(e.getKey(), ImmutablePair.makePair(msbsArray, lsbsArray));
        }
        this.msbLsbAlgorithms = msbLsbAlgorithmsBuilder.freeze();

        // Check for variable length.
        this.isByteArrayAggregationCompatible = isCompatible && !FlexByteArrayAggregationTemplate.isVariableLength(template);
    }

    /**
     * A null record length marks a template whose records have no fixed size. Byte offsets cannot
     * be precomputed for such templates.
     */
    private static boolean isVariableLength(Template template) {
        return template.getRecordLength() == null;
    }

    /**
     * This creates a new performance array sized to the template's record length.
     *
     * @return Performance array used with ByteBuffer.
     */
    public byte[] getPerformanceArray() {
        byte[] tempBuffer;

        // Each call allocates a new array; nothing is cached between calls.
        Integer intLength = this.template.getRecordLength();
        if (intLength != null) {
            int length = intLength.intValue();
            tempBuffer = new byte[length];
        } else {
            // Variable-length records have no fixed length, so return an empty buffer.
            tempBuffer = new byte[0];
        }
        return tempBuffer;
    }

    private static int[] toPrimitiveIntArray(List<Integer> integerList) {
        int[] intArray = new int[integerList.size()];
        for (int i = 0; i < integerList.size(); i++) {
            intArray[i] = integerList.get(i).intValue();
        }
        return intArray;
    }

    /**
     * @return True if and only if the template is byte array aggregation compatible.
     */
    public boolean isByteArrayAggregationCompatible() {
        return isByteArrayAggregationCompatible;
    }

    /**
     * @return The {@link FlowVersion} of the {@link #template}.
     */
    public FlowVersion getFlowVersion() {
        return template.getFlowVersion();
    }

    /**
     * @return The {@link Template} of the {@link #dataRecordBuilder}.
     */
    public Template getTemplate() {
        return template;
    }

    /**
     * @return The immutable {@link #msbLsbPos} map.
     */
    public Map<InfoElementId, int[]> getMsbLsbPositions() {
        return msbLsbPos;
    }

    /**
     * @return The {@link FlexAggregationAlgorithmDefinition} given at construction.
     */
    public FlexAggregationAlgorithmDefinition getAggregationDefinition() {
        return aggregationDefinition;
    }

    /**
     * @return The {@link DataRecordBuilder}.
     */
    public DataRecordBuilder getDataRecordBuilder() {
        return dataRecordBuilder;
    }

    /**
     * This returns the current {@link FlexAggregationAlgorithms}'s {@link Pair}
     * of an array of most-significant bytes (MSBs) and an array of least-
     * significant bytes (LSBs).
     *
     * The order maintained in this list is that the MSB and LSB are in corresponding
     * order. That is, the MSB[x] and LSB[x] correspond with each other.
     *
     * An empty pair of arrays returns if the parameter is not present in this
     * {@link FlexByteArrayAggregationTemplate}'s {@link #msbLsbAlgorithms}.
     *
     * @param algorithm This is the {@link FlexAggregationAlgorithms} to use in
     *                  determining which {@link Pair} to return.
     *
     * @return The {@link Pair} of {@code int}[]s which corresponds to the given
     *         {@link FlexAggregationAlgorithms}.
     */
    public Pair<int[], int[]> getMsbLsbPositions(FlexAggregationAlgorithms algorithm) {
        // An algorithm with no fields in the definition has no entry here and gets zero-length
        // arrays, so callers loop zero times.
        Pair<int[], int[]> msbLsb = msbLsbAlgorithms.get(algorithm);
        if (msbLsb == null) {
            int[] empty = new int[0];
            return ImmutablePair.makePair(empty, empty);
        }
        return msbLsb;
    }
}
