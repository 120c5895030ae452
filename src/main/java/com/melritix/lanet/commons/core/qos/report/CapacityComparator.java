/*
 * Sorts flex data entries in descending order of one numeric field and breaks ties with a second
 * field, so the largest values come first. A field that is absent or cannot be read counts as -1,
 * so it sorts after any non-negative value. Both fields are resolved once for NetFlow v9 when the
 * comparator is created, and are used for every entry compared.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Comparator;

public class CapacityComparator implements Comparator<FlexDataEntry> {

    InfoElement<UnsignedInteger> sortOnElement = SnmpInfoElements
        .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_99_PERC);

    InfoElement<UnsignedLong> sortOnElement2 = SnmpInfoElements
        .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_99);

    @Override
    public int compare(final FlexDataEntry o1, final FlexDataEntry o2) {
        // -1 is the value kept for an entry without a readable field. For example, A=500 with B
        // missing gives -(500 compared with -1) = -1, which puts A first.
        Integer intValue1 = -1;
        Integer intValue2 = -1;

        if (o1.getDataRecord().hasInfoElementId(sortOnElement.getId())) {
            try {
                intValue1 = o1.getDataRecord().readFieldValue(sortOnElement).intValue();
            } catch (InvalidDataException | NoSuchFieldException e) {
                // Keep the default value
            }
        }

        if (o2.getDataRecord().hasInfoElementId(sortOnElement.getId())) {
            try {
                intValue2 = o2.getDataRecord().readFieldValue(sortOnElement).intValue();
            } catch (InvalidDataException | NoSuchFieldException e) {
                // Keep the default value
            }
        }

        // The second field decides only when the first field ties, including when both are
        // missing. A missing second field also counts as -1.
        if (intValue1.equals(intValue2)) {
            Long longValue1 = -1L;
            Long longValue2 = -1L;

            if (o1.getDataRecord().hasInfoElementId(sortOnElement2.getId())) {
                try {
                    longValue1 = o1.getDataRecord().readFieldValue(sortOnElement2).getUnsignedValue();
                } catch (InvalidDataException | NoSuchFieldException e) {
                    // Keep the default value
                }
            }

            if (o2.getDataRecord().hasInfoElementId(sortOnElement2.getId())) {
                try {
                    longValue2 = o2.getDataRecord().readFieldValue(sortOnElement2).getUnsignedValue();
                } catch (InvalidDataException | NoSuchFieldException e) {
                    // Keep the default value
                }
            }

            // Negating the natural comparison gives descending order, and equal second values
            // return 0.
            return -longValue1.compareTo(longValue2);
        }

        return -intValue1.compareTo(intValue2);
    }

}
