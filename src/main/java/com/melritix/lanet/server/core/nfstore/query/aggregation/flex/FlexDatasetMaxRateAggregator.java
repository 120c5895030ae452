/*
 * Aggregates flex records inline by keeping, for peak bit rate and peak packet rate, the highest
 * per-second rate seen so far. It computes those rates from the current record's out-bytes and
 * out-packets counters over the interval. Fields that are not derived are copied from the running
 * record. The static map pairs each derived id with its source counter and drives both the
 * required and resulting id sets. The caller's builder is cleared and refilled on each call, so it
 * must not be shared by interleaved calls.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexServerSideDatasetAggregator;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class FlexDatasetMaxRateAggregator implements FlexServerSideDatasetAggregator, Serializable {

    /**
     * Keys are the derived peak-rate ids; values are the counters the rates are computed from.
     */
    private static final Map<InfoElementId, InfoElementId> derivedInfoElementIdMap;
    static {
        Map<InfoElementId,InfoElementId> derivedMap = new HashMap<>();
        derivedMap.put(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), SnmpInfoElements.OUT_BYTES.getId());
        derivedMap.put(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), SnmpInfoElements.OUT_PKTS.getId());
        derivedInfoElementIdMap = Collections.unmodifiableMap(derivedMap);
    }

    /**
     * Returns a new mutable set of the source counter ids on each call.
     */
    public Set<InfoElementId> getRequiredInfoElementIds() {
        return new HashSet<>(derivedInfoElementIdMap.values());
    }

    /**
     * Returns the unmodifiable key view of the map, so callers cannot alter it.
     */
    public Set<InfoElementId> getResultingInfoElementIds() {
        return derivedInfoElementIdMap.keySet();
    }

    @Override
    public Set<InfoElementId> getDerivedInfoElementIds() {
        return derivedInfoElementIdMap.keySet();
    }

    @Override
    public DataRecord aggregateInline(final DataRecordBuilder dataRecordBuilder, DataRecord runningTotalDatarecord,
            DataRecord currentDataRecord, final long intervalInMillis) throws Exception {

        // rates are computed per second
        final long intervalInSeconds = intervalInMillis / 1000;

        // If only one record is given, it stands in for the other, so a lone record is aggregated
        // with itself; if both are missing, the call fails.
        if (runningTotalDatarecord == null && currentDataRecord == null) {
            throw new InvalidParameterException("Both datarecords were null");
        } else if (runningTotalDatarecord == null) {
            runningTotalDatarecord = currentDataRecord;
        } else if (currentDataRecord == null) {
            currentDataRecord = runningTotalDatarecord;
        }
        // The builder is cleared first, so values from a previous call do not leak into this
        // result.
        dataRecordBuilder.clear();

        // Only fields of the builder's template are produced, whatever extra fields the records
        // carry.
        Set<InfoElementId> allInfoElementIds = new HashSet<>();
        allInfoElementIds.addAll(dataRecordBuilder.getTemplate().getInfoElementIds());

        for (InfoElementId infoElementId : allInfoElementIds) {

            // A derived field is dropped when the current record lacks its source counter; any
            // other field missing from either record is dropped from the result.
            if (derivedInfoElementIdMap.containsKey(infoElementId)) {
                if (!currentDataRecord.hasInfoElementId(derivedInfoElementIdMap.get(infoElementId))) {
                    continue;
                }
            } else if (!runningTotalDatarecord.hasInfoElementId(infoElementId) || !currentDataRecord.hasInfoElementId(infoElementId)) {
                continue;
            }

            if (derivedInfoElementIdMap.containsKey(infoElementId)) {

                InfoElementId sourceInfoElementId = derivedInfoElementIdMap.get(infoElementId);
                // With no stored peak, the running peak counts as 0, so the current rate always
                // wins.
                long runningMaxRate=0;
                // running value may not exist if base aggregation is the null aggregation
                ByteBuffer runningByteBuffer = runningTotalDatarecord.getFieldDataOrNull(infoElementId);

                if (null != runningByteBuffer) {
                    runningMaxRate = FFDataHelper.byteBufferToLong(runningByteBuffer);
                }

                // get our data
                long currentSourceValue = 0;
                // The non-null read is used because the source counter was checked to exist in the
                // current record above.
                ByteBuffer currentByteBuffer = currentDataRecord.getFieldData(sourceInfoElementId);
                // The counter is then divided by the whole-second interval: 6000 over 60000 ms (60
                // s) gives a rate of 100, which replaces a stored peak of 80.
                currentSourceValue = FFDataHelper.byteBufferToLong(currentByteBuffer);
                // get rate
                currentSourceValue /= intervalInSeconds;

                //do the max rate here
                //these are the aggregated values.
                Long aggregatedValue = currentSourceValue > runningMaxRate
                        ? currentSourceValue : runningMaxRate;

                // The chosen long is written at the template's field length and read back through
                // the field's data type, so the builder gets a value of the type that field
                // expects.
                int length = dataRecordBuilder.getTemplate().getFieldLength(infoElementId);
                ArrayExpandableByteBuffer aebb = new ArrayExpandableByteBuffer(length);
                ByteBufferUtils.putIntegerTypeWithLength(aggregatedValue, length, aebb);

                InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
                FieldDataType<?> dataType = infoElement.getFieldDataType();
                Object aggregatedValueObject = dataType.readFieldValue(aebb);

                dataRecordBuilder.addFieldValue(infoElementId, aggregatedValueObject);
            }
            else {
                // Non-derived fields take the running record's value; the current record's value
                // is ignored.
                Object readField = runningTotalDatarecord.readFieldValue(SnmpInfoElements.getInfoElement(infoElementId));
                dataRecordBuilder.addFieldValue(infoElementId, readField);
            }
        }

        // The result keeps the running record's band path and time.
        return DataRecord.interpret(dataRecordBuilder.getTemplate(), dataRecordBuilder.build(),
                runningTotalDatarecord.getBandPath(), runningTotalDatarecord.getTimeMillis());
    }

}
