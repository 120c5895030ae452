package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders entries by their TOTAL_FLOWS_EXP field, read as an unsigned number, in descending order.
 */
public class AlertCountComparator implements Comparator<FlexDataEntry> {

    @Override
    public int compare(final FlexDataEntry o1, final FlexDataEntry o2) {
        // Information element
        final InfoElement<ByteBuffer> o1IE = SnmpInfoElements.<ByteBuffer>getInfoElement(
                o1.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.TOTAL_FLOWS_EXP);
        final InfoElement<ByteBuffer> o2IE = SnmpInfoElements.<ByteBuffer>getInfoElement(
                o2.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.TOTAL_FLOWS_EXP);

        // value
        final ByteBuffer value1 = o1.getDataRecord().getFieldDataOrNull(o1IE.getId());
        final ByteBuffer value2 = o2.getDataRecord().getFieldDataOrNull(o2IE.getId());

        // Compare the value
        if (value1 != null && value2 != null) {
            // The bytes are an unsigned big-endian number and are compared as numbers.
            final BigInteger count1 = new BigInteger(1, value1.toByteArray());
            final BigInteger count2 = new BigInteger(1, value2.toByteArray());

            return count2.compareTo(count1);
        }
        return 0;
    }

}
