/*
 * Writes one or more forwarding tables to a file as comma-separated text. Each table gets an
 * optional nickname line, a "Routing Algorithm" line (Classless or Classful), a "Default Next Hop"
 * line, a header row of ten columns, one row per entry, and a blank line. The single-table and
 * list overloads write every entry from getEntries in array order. The overload with filter
 * settings writes the entries returned by ForwardingTableEngine.getForwardingTableEntries. Every
 * cell value passes through formatCSVString so that commas and line breaks inside a value cannot
 * split a cell or a row, and all line endings use the platform's line.separator property.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class ExportForwardingTable {

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private ExportForwardingTable() { }

    /**
     * Writes a single table; FileWriter replaces any existing file content, and try-with-resources
     * closes the writer whether writing finishes or throws. A null deviceNickname only drops the
     * nickname line.
     */
    public static void exportForwardingTables(File file, String deviceNickname, FullForwardingTable data) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (data == null) {
            throw new IllegalArgumentException("forwarding table is null");
        }

        try (FileWriter out = new FileWriter(file)) {
            writeOutForwardingTable(out, deviceNickname, data);
        }
    }

    /**
     * Writes the tables in list order into one file. Each table already ends with a blank line,
     * and the extra separator written after it leaves two blank lines between tables.
     */
    public static void exportForwardingTables(File file, List<ImmutablePair<String, FullForwardingTable>> forwardingTables) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (forwardingTables == null) {
            throw new IllegalArgumentException("map of forwarding tables is null");
        }

        FileWriter out = new FileWriter(file);

        for (final ImmutablePair<String, FullForwardingTable> pair : forwardingTables) {
            // A null table stops the export with an exception, but the tables before it have
            // already been passed to the writer.
            if (pair.getSecond() == null) {
                throw new IllegalArgumentException("forwardingTables is null");
            }
            writeOutForwardingTable(out, pair.getFirst(), pair.getSecond());
            out.write(System.getProperty("line.separator"));
        }
        out.close();
    }

    /**
     * Writes the same layout as writeOutForwardingTable, built inline, except that the rows come
     * from the engine filtered by filterSettings. Each table is followed by only one blank line,
     * not the two that the unfiltered list overload writes.
     */
    public static void exportForwardingTables(File file, List<ImmutablePair<String, FullForwardingTable>> forwardingTables, RouteFilterSettings filterSettings)
            throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (forwardingTables == null) {
            throw new IllegalArgumentException("forwardingTables is null");
        }
        if (filterSettings == null) {
            throw new IllegalArgumentException("filterSettings is null");
        }

        FileWriter out = new FileWriter(file);

        for (final ImmutablePair<String, FullForwardingTable> pair : forwardingTables) {
            final String deviceNickname = pair.getFirst();
            if (deviceNickname != null) {
                out.write(deviceNickname + System.getProperty("line.separator"));
            }

            final FullForwardingTable data = pair.getSecond();
            if (data == null) {
                throw new IllegalArgumentException("forwarding table is null");
            }

            // Defaults to Classless and switches to Classful only when getIsClassless returns
            // false.
            String algorithmInUse = "Classless";
            if (!data.getIsClassless()) {
                algorithmInUse = "Classful";
            }

            out.write("Routing Algorithm:," + algorithmInUse + System.getProperty("line.separator"));

            // When there is no default next hop, the cell after "Default Next Hop:," is left
            // empty.
            String gateway = "";
            if (data.getDefaultNextHop() != null) {
                gateway = data.getDefaultNextHop().format();
            }

            out.write("Default Next Hop:," + gateway + System.getProperty("line.separator"));

            writeOutTableColumns(out);

            // Add entries
            final List<FullForwardingTableEntry> forwardingTableEntries = ForwardingTableEngine.getForwardingTableEntries(data, filterSettings);
            // Rows are written in the order the engine returns them. An empty result leaves just
            // the header row, followed by the blank line.
            for (int j = 0; j < forwardingTableEntries.size(); j++) {
                final FullForwardingTableEntry entry = forwardingTableEntries.get(j);
                writeOutForwardingTableEntry(out, entry);
                out.write(System.getProperty("line.separator"));
            }
            out.write(System.getProperty("line.separator"));
        }

        out.close();
    }

    /**
     * Writes the ten cells in the same order as writeOutTableColumns. Every cell, including the
     * last, is followed by a comma, so the row ends in a trailing comma and the caller supplies
     * the line break. Next hop, metric, update time and route type may be null and become empty
     * cells. Destination, mask and admin distance are called on directly, so they must be present.
     */
    private static void writeOutForwardingTableEntry(FileWriter out, FullForwardingTableEntry entry) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("FileWriter out is null");
        }
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }

        String s = "";
        // "*" marks a candidate default route; otherwise the cell is empty.
        if (entry.isCandidateDefaultRoute()) {
            s = "*";
        }
        s = formatCSVString(s);
        out.write(s + ",");

        s = RoutingProtocol.getShortDisplayNameForEnum(entry.getRoutingProtocol());
        s = formatCSVString(s);
        out.write(s + ",");

        s = entry.getRouteDestination().format();
        s = formatCSVString(s);
        out.write(s + ",");

        s = entry.getRouteMask().format();
        s = formatCSVString(s);
        out.write(s + ",");

        s = "";
        if (entry.getNextHopAddress() != null) {
            s = entry.getNextHopAddress().format();
        }
        s = formatCSVString(s);
        out.write(s + ",");

        // A null interface name becomes an empty cell through formatCSVString.
        s = entry.getNextHopInterface();
        s = formatCSVString(s);
        out.write(s + ",");

        s = entry.getAdminDistance().toString();
        s = formatCSVString(s);
        out.write(s + ",");

        s = "";
        if (entry.getRouteMetric() != null) {
            s = entry.getRouteMetric().toString();
        }
        s = formatCSVString(s);
        out.write(s + ",");

        s = "";
        if (entry.getLastUpdateTime() != null) {
            s = entry.getLastUpdateTime();
        }
        s = formatCSVString(s);
        out.write(s + ",");

        s = "";
        if (entry.getTypeOfRoute() != null) {
            s = entry.getTypeOfRoute().toString();
        }
        s = formatCSVString(s);
        out.write(s + ",");
    }

    /**
     * The header matches the entry cells one to one. Its last column ends with the line separator
     * instead of a comma, so the header row has no trailing comma while data rows do.
     */
    private static void writeOutTableColumns(FileWriter out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("FileWriter out is null");
        }

        String[] columns = {"Candidate Default Route", "Protocol", "Network", "Mask", "Next-Hop", "Next-Hop Interface", "Admin Distance", "Route Metric", "Last Update Time", "Type of Route"};
        int columnCount = columns.length;
        for (int i = 0; i < columnCount; i++) {
            String ending = ",";
            if (i == columnCount - 1) {
                ending = System.getProperty("line.separator");
            }
            out.write(columns[i] + ending);
        }
    }

    /**
     * Writes the nickname line when it is present, then the algorithm and default-hop lines, the
     * header, every entry row, and finally a blank line.
     */
    private static void writeOutForwardingTable(FileWriter out, String deviceNickname, FullForwardingTable data) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("FileWriter out is null");
        }
        if (data == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }

        if (deviceNickname != null) {
            out.write(deviceNickname + System.getProperty("line.separator"));
        }

        String algorithmInUse = "Classless";
        if (!data.getIsClassless()) {
            algorithmInUse = "Classful";
        }

        out.write("Routing Algorithm:," + algorithmInUse + System.getProperty("line.separator"));

        String gateway = "";
        if (data.getDefaultNextHop() != null) {
            gateway = data.getDefaultNextHop().format();
        }

        out.write("Default Next Hop:," + gateway + System.getProperty("line.separator"));

        writeOutTableColumns(out);

        // Add entries
        FullForwardingTableEntry[] entries = data.getEntries();
        for (int j = 0; j < entries.length; j++) {
            final FullForwardingTableEntry entry = entries[j];
            writeOutForwardingTableEntry(out, entry);
            out.write(System.getProperty("line.separator"));
        }
        out.write(System.getProperty("line.separator"));
    }

    /**
     * Returns "" for null or empty input. Otherwise it replaces each comma with a space, e.g.
     * "Gi0/1,backup" becomes "Gi0/1 backup". Line breaks are matched as the whole platform
     * separator string, such as "\r\n" on Windows.
     */
    private static String formatCSVString(String s) {
        if ((s == null) || s.isEmpty()) {
            return "";
        }
        s = s.replace(',', ' ');
        s = s.replace(System.getProperty("line.separator"), " ");

        return s;
    }
}
