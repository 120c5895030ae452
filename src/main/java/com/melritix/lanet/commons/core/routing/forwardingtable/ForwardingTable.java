package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A representation of a table obtained by inspecting the forwarding table of a device.
 * A forwarding table contains 0 or more {@link ForwardingTableEntry ForwardingTableEntries} as well as metadata for the
 * table.
 */
public class ForwardingTable extends AbstractForwardingTable<ForwardingTableEntry> {

    /**
     * Creates a new instance from parsed data.
     *
     * @param isClassless    true if the forwarding table uses classless (CIDR) forwarding entries
     *                       and false otherwise
     * @param completeTable  true if the provided table is the complete table, false if it is an
     *                       abbreviated table
     * @param defaultNextHop the default next-hop address for the table; may be null
     * @param entries        the entries contained in the forwarding table
     */
    public ForwardingTable(boolean completeTable, boolean isClassless, Ipv4Address defaultNextHop, List<ForwardingTableEntry> entries) {
        // The list is copied into a new array, so later changes to the caller's list do not reach
        // the table. A null list throws NullPointerException.
        super(completeTable, isClassless, defaultNextHop, entries.toArray(new ForwardingTableEntry[0]));
    }

    /**
     * Reads fields in a fixed order: classless flag, default next hop, entry count, then entries.
     * The order must match how the stream was written. The complete-table flag comes from the
     * caller, not the stream.
     */
    public static ForwardingTable readForwardingTable(ObjectInputStream ois, boolean fullTable) throws IOException {
        boolean isClassless = ois.readBoolean();
        int defaultNextHopInt = ois.readInt();
        Ipv4Address defaultNextHop =  defaultNextHopInt == 0 ? null : new Ipv4Address(defaultNextHopInt);

        int entryCount = ois.readInt();
        // A negative count makes the ArrayList constructor throw IllegalArgumentException.
        List<ForwardingTableEntry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            entries.add(new ForwardingTableEntry(ois));
            // Full-entry fields follow each entry in the stream. Skipping them keeps the next
            // entry read aligned.
            FullForwardingTableEntry.skipFullEntryFields(ois);
        }
        return new ForwardingTable(fullTable, isClassless, defaultNextHop, entries);
    }


}
