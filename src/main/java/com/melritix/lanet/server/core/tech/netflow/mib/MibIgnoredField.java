/*
 * Decides which flow field indexes are left out when a table's field list is built.
 */
package com.melritix.lanet.server.core.tech.netflow.mib;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MibIgnoredField {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Matches the highest MibNetFlowField index (Vlan, 26) and serves as the inclusive upper bound
     * of field scans.
     */
    public static final int maxOID = 26;

    private MibIgnoredField() {
    }

    /**
     * Rebuilds the eight ignored indexes on each call; for example, 2 (SrcAddressType) returns
     * true and 3 (SrcAddress) returns false.
     */
    public static boolean isIgnoredField(int oidField) {
        List<Integer> list = new ArrayList<>();
        list.add(MibNetFlowField.Index.getIndex());
        list.add(MibNetFlowField.SrcAddressType.getIndex());
        list.add(MibNetFlowField.DstAddressType.getIndex());
        list.add(MibNetFlowField.NhAddressType.getIndex());
        list.add(MibNetFlowField.TCPFlags.getIndex());
        list.add(MibNetFlowField.ClassID.getIndex());
        list.add(MibNetFlowField.Flags.getIndex());
        list.add(MibNetFlowField.Vlan.getIndex());
        for (Integer mibField : list) {
            // Integer.equals compares values, so boxed numbers above the cache range still match.
            if (Integer.valueOf(oidField).equals(mibField)) return true;
        }
        return false;
    }
}
