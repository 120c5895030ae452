/*
 * Walks a batch of data records and reports the VxxId of each flow record to a shared
 * VxxIdCollector. Records that are not flow records, and records from which no id and type can be
 * extracted, add nothing.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.vpn.VxxIdCollector;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.vrf.VxxIdType;

import java.util.List;
import java.util.function.Consumer;

/**
 * Collect all VxxIds present in data records.
 */
public class VxxIdCollectorRecordProcessor implements Consumer<List<DataRecord>> {
    private final VxxIdCollector vxxIdCollector;

    public VxxIdCollectorRecordProcessor(VxxIdCollector vxxIdCollector) {
        ValidationUtils.checkNull(vxxIdCollector);
        this.vxxIdCollector = vxxIdCollector;
    }

    @Override
    public void accept(List<DataRecord> records) {
        // A null batch is rejected; an empty batch does nothing.
        ValidationUtils.checkNull(records);

        for (DataRecord dataRecord : records) {
            if (!dataRecord.isFlowRecord())
                continue;

            // The pair holds the type first and the id second, while addVxxId takes the id first,
            // hence the swapped order on the next line.
            ImmutablePair<VxxIdType, Integer> vxxIdAndType = DataRecordExtractors.VXX_ID_AND_TYPE.extract(dataRecord);
            if (vxxIdAndType != null) {
                vxxIdCollector.addVxxId(vxxIdAndType.getSecond(), vxxIdAndType.getFirst());
            }
        }
    }

}
