/*
 * Shared NetFlow constants: sentinel values that mark an invalid number in signed and unsigned
 * widths, flags for whether missing data matches, and an immutable map from AVC information
 * element IDs to the ID that each statistic aggregates under. The map is built once in the static
 * initializer from four AvcStatistic values.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistic;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.math.BigInteger;
import java.util.Map;

public class NFConstants {

    public static final boolean MATCH_ON_MISSING_DATA = true;
    public static final boolean NO_MATCH_ON_MISSING_DATA = false;
    public static final int UNKNOWN_PROTOCOL_INDEX = -200;

    public static final long INVALID_LONG = -1L;
    public static final UnsignedLong INVALID_UNSIGNED_LONG = new UnsignedLong(INVALID_LONG);
    public static final BigInteger INVALID_LONG_BIG = BigInteger.valueOf(INVALID_LONG);

    public static final int INVALID_INTEGER = -1;
    public static final UnsignedInteger INVALID_UNSIGNED_INTEGER = new UnsignedInteger(INVALID_INTEGER);
    /**
     * INVALID_INTEGER_LONG and INVALID_SHORT_LONG are -1 read as unsigned, 2^32−1 and 2^16−1. A
     * sentinel therefore still matches after an int or short has been widened without sign, and
     * NFNumberUtils.isInvalid tests all three.
     */
    public static final long INVALID_INTEGER_LONG = 4294967295L;

    public static final short INVALID_SHORT = -1;
    public static final UnsignedShort INVALID_UNSIGNED_SHORT = new UnsignedShort(INVALID_SHORT);
    public static final long INVALID_SHORT_LONG = 65535L;

    public static final Map<InfoElementId, InfoElementId> AVC_INFO_ELEMENT_AGGREGATION_MAPPING;

    static {

        ImmutableMapBuilder<InfoElementId, InfoElementId> immutableMapBuilder = new ImmutableMapBuilder<>();

        updateMapBuilderWithSet(AvcStatistic.NEW_CONNECTIONS_SUM, immutableMapBuilder);
        updateMapBuilderWithSet(AvcStatistic.SERVER_NETWORK_TIME_SUM, immutableMapBuilder);
        updateMapBuilderWithSet(AvcStatistic.CLIENT_NETWORK_TIME_SUM, immutableMapBuilder);
        updateMapBuilderWithSet(AvcStatistic.NETWORK_TIME_SUM, immutableMapBuilder);

        AVC_INFO_ELEMENT_AGGREGATION_MAPPING = immutableMapBuilder.freeze();
    }

    private static void updateMapBuilderWithSet(AvcStatistic avcStatistic, ImmutableMapBuilder<InfoElementId, InfoElementId> immutableMapBuilder) {
        ValidationUtils.checkNull(avcStatistic);
        ValidationUtils.checkNull(immutableMapBuilder);

        InfoElementId mappedInfoElementId = avcStatistic.getAggregationInfoElementId();

        // Each associated ID except the aggregation ID itself maps to the aggregation ID, so the
        // map never maps an ID onto itself. If two statistics share an ID, ImmutableMapBuilder
        // decides how the repeated key is handled.
        for (InfoElementId infoElementId : avcStatistic.getAssociatedInfoElementIds()) {
            if (!infoElementId.equals(mappedInfoElementId)) {
                immutableMapBuilder.put(infoElementId, mappedInfoElementId);
            }
        }

    }

    private NFConstants() {
        // empty; prevents instantiation
    }
}
