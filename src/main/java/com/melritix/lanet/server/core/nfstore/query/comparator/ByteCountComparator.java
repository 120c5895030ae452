/*
 * Orders flow entries by out-byte count, breaking ties by first-switched time and then by source
 * IP address. The isDescending flag controls the sign: true leaves each result as computed, false
 * negates it. compare(NetFlowEntry, NetFlowEntry) uses each entry's setOutBytes value when present
 * and falls back to the out-byte count in its FlexDataRecord. When neither entry has setOutBytes,
 * it hands both records to compare(FlexDataRecord, FlexDataRecord), which applies the same
 * tie-break chain. Every overload clamps its result to -1, 0 or 1.
 */
package com.melritix.lanet.server.core.nfstore.query.comparator;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Comparator;

import net.jcip.annotations.Immutable;

/**
 * The only state is the direction flag, set once by a constructor.
 */
@Immutable
public class ByteCountComparator implements Comparator<NetFlowEntry>, Serializable {

    /**
     * Defaults to true, so the no-arg constructor returns comparison results unflipped.
     */
    private boolean isDescending = true;

    public ByteCountComparator() {
    }

    public ByteCountComparator(boolean isDescending) {
        this.isDescending = isDescending;
    }

    public boolean isDescending() {
        return isDescending;
    }

    @Override
    public int compare(com.melritix.lanet.commons.remote.netflow.NetFlowEntry o1, com.melritix.lanet.commons.remote.netflow.NetFlowEntry o2) {
        com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue setOutBytes1 = o1.getSetOutBytes();
        com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue setOutBytes2 = o2.getSetOutBytes();
        // With no setOutBytes on either side, the record-level overload applies the ties and the
        // direction flip itself. Its result is returned directly, so it is not flipped a second
        // time.
        if ((setOutBytes1 == null) && (setOutBytes2 == null)) {
            return compare(o1.getFlexDataRecord(), o2.getFlexDataRecord());
        }
        int result = compareBytes(setOutBytes1, setOutBytes2, o1.getFlexDataRecord(), o2.getFlexDataRecord());

        if (result == 0) {
            com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord dataRecord1 = o1.getFlexDataRecord();
            com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord dataRecord2 = o2.getFlexDataRecord();
            // The records are passed in reverse order, so on equal bytes the later start compares
            // lower: starts of 1000 for o1 and 2000 for o2 give Long.compare(2000, 1000) = 1.
            result = Long.compare(com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getFirstSwitched(dataRecord2), com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getFirstSwitched(dataRecord1));
            if (result == 0) {
                IpAddress srcIpAddress1 = com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord1);
                IpAddress srcIpAddress2 = com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord2);
                // If either source address is missing, the result stays 0 and the entries compare
                // equal.
                if ((srcIpAddress1 != null) && (srcIpAddress2 != null)) {
                    result = srcIpAddress1.compareTo(srcIpAddress2);
                }
            }
        }
        if (!isDescending) {
            result = result * -1;
        }
        // Clamps the result to -1, 0 or 1; for example, 500 against 800 bytes gives -1 with
        // isDescending true and 1 with it false.
        return (result < 0) ? -1 : (result == 0) ? 0 : 1;
    }

    /**
     * Each side picks its own source, so 500 from one entry's setOutBytes can be compared against
     * a record count of 800 from the other, giving a negative result.
     */
    public int compareBytes(com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue setOutBytes1, com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue setOutBytes2, FlexDataRecord dataRecord1, FlexDataRecord dataRecord2) {
        Long byte1 = (setOutBytes1 != null) ? setOutBytes1.getRawValue().longValue() : com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getOutByte(dataRecord1);
        Long byte2 = (setOutBytes2 != null) ? setOutBytes2.getRawValue().longValue() : com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getOutByte(dataRecord2);
        return byte1.compareTo(byte2);
    }

    public int compare(FlexDataRecord dataRecord1, FlexDataRecord dataRecord2) {
        int result = Long.compare(com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getOutByte(dataRecord1),
                com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getOutByte(dataRecord2));

        if (result == 0) {
            result = Long.compare(com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getFirstSwitched(dataRecord2), com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getFirstSwitched(dataRecord1));
            if (result == 0) {
                IpAddress srcIpAddress1 = com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord1);
                IpAddress srcIpAddress2 = com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic.getSrcIpAddress(dataRecord2);
                if ((srcIpAddress1 != null) && (srcIpAddress2 != null)) {
                    result = srcIpAddress1.compareTo(srcIpAddress2);
                }
            }
        }
        if (!isDescending) {
            result = result * -1;
        }
        return (result < 0) ? -1 : (result == 0) ? 0 : 1;
    }

    /**
     * Compares an entry's getOutBytes raw value against a given count. A null entry counts as 0
     * bytes, so null against 10 gives -1 before the direction flip.
     */
    public int compare(com.melritix.lanet.commons.remote.netflow.NetFlowEntry o1, long outBytes2) {
        long outBytes1 = 0l;
        if (o1 != null) {
            outBytes1 = o1.getOutBytes().getRawValue();
        }
        int result = (outBytes1 < outBytes2) ? -1 : (outBytes1 == outBytes2) ? 0 : 1;
        if (!isDescending) {
            result = result * -1;
        }
        return (result < 0) ? -1 : (result == 0) ? 0 : 1;
    }
}
