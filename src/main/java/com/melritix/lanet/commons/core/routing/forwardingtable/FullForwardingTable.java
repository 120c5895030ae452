package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwarding table made of full forwarding table entries.
 */
public class FullForwardingTable extends AbstractForwardingTable<FullForwardingTableEntry> implements Serializable {

    /**
     * Constructor
     *
     * @param completeTable whether the table is complete
     * @param isClassless indicating that 'ip classless' switch is active or not
     * @param defaultNextHop to reach the corresponding destination, if IP classless is not in use
     * @param entries the list of entries to include in this forwarding table
     */
    public FullForwardingTable(boolean completeTable, boolean isClassless, Ipv4Address defaultNextHop, List<FullForwardingTableEntry> entries) {
        // The list is copied into an array here, so later changes to the list do not reach the
        // table. A null list throws NullPointerException.
        super(completeTable, isClassless, defaultNextHop, entries.toArray(new FullForwardingTableEntry[] {}));
    }

    /**
     * The stream layout is the classless flag, the default next hop (0 when null), the entry
     * count, and then each entry. completeTable is not written, so readFullForwardingTable takes
     * it as a parameter instead.
     */
    public void writeToOutputStream(ObjectOutputStream oos) throws IOException {
        oos.writeBoolean(isClassless);
        oos.writeInt((defaultNextHop != null) ? defaultNextHop.getValue() : 0);

        oos.writeInt(entries.length);
        for (FullForwardingTableEntry e : entries) {
            e.writeToOutputStream(oos);
        }

        oos.flush();
    }

    /**
     * Converts a full forwarding table to a raw forwarding table.
     * 
     * @return a rawForwardingTable
     */
    public ForwardingTable convertToForwardingTable() {
        // Only network, next hop, interface and the default-route flag carry over. Protocol, route
        // type, distance, metric and update time are dropped.
        final List<ForwardingTableEntry> forwardingEntries = new ArrayList<>();
        for (FullForwardingTableEntry entry : entries) {
            forwardingEntries.add(new ForwardingTableEntry(entry.network, entry.nextHopAddress, entry.nextHopInterface, entry.candidateDefaultRoute));
        }
        return new ForwardingTable(completeTable, isClassless, defaultNextHop, forwardingEntries);
    }

    /**
     * This reads the layout in the order writeToOutputStream produces it, and a default next hop
     * of 0 becomes null. A negative entry count makes the ArrayList constructor throw
     * IllegalArgumentException.
     */
    public static FullForwardingTable readFullForwardingTable(ObjectInputStream ois, boolean completeTable) throws IOException {
        final boolean isClassless = ois.readBoolean();
        final int defaultNextHopInt = ois.readInt();
        Ipv4Address defaultNextHop = null;
        if (defaultNextHopInt != 0) {
            defaultNextHop = new Ipv4Address(defaultNextHopInt);
        }

        final int entryCount = ois.readInt();

        final List<FullForwardingTableEntry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            entries.add(new FullForwardingTableEntry(ois));
        }

        return new FullForwardingTable(completeTable, isClassless, defaultNextHop, entries);
    }
}
