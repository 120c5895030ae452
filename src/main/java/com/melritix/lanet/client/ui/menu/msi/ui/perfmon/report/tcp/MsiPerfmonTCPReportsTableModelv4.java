/*
 * Table model that shows version-4 performance monitor report elements as a grid, with one row per
 * ReportElement and one column per MsiPerfmonTCPReportsTableColumnv4 constant in declaration
 * order, and can write the same grid to a CSV file. setData replaces the held rows from a
 * MsiPerformanceMonitorReportResult, and the table then asks for row count, column names and
 * cells. Both the table's cell lookup and saveData go through the three-argument getValueAt. That
 * method reads the TCP or IP statistics block, or the element's own interval fields, and shows a
 * dash when the block it needs is absent. Every cell is styled left-aligned and reported as String
 * class.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp;

import cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.MsiPerfmonReportsTableModel;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiPerfmonTCPReportsTableModelv4 extends MsiPerfmonReportsTableModel implements ModelSubscriber, StyleTableModel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Rows are kept in the order setData added them; the list is final, so it is refilled in place
     * rather than replaced.
     */
    private final List<ReportElement> reportList = new ArrayList<ReportElement>();

    @Override
    public String getColumnName(int column) {
        // A column index maps straight to the enum ordinal, so reordering the enum constants
        // reorders headers, cells and CSV output together; an index past the last constant throws
        // ArrayIndexOutOfBoundsException here.
        return MsiPerfmonTCPReportsTableColumnv4.values()[column].getDisplayName();
    }

    @Override
    public int getRowCount() {
        if (reportList != null) {
            int rowCount = reportList.size();
            return rowCount;
        }

        return 0;
    }

    @Override
    public int getColumnCount() {
        return MsiPerfmonTCPReportsTableColumnv4.values().length;
    }

    /**
     * Returns the whole element for a row, for callers that need more than one cell; an
     * out-of-range index throws IndexOutOfBoundsException from the list.
     */
    public ReportElement getValueAt(int rowIndex) {
        return reportList.get(rowIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Works on a fresh copy of the rows; the row is fetched before the column check, so a bad
        // row index throws even when the column index is also out of range.
        List<ReportElement> list = new ArrayList<ReportElement>();
        list.addAll(reportList);
        ReportElement report = list.get(rowIndex);

        // A column index beyond the last enum constant yields null instead of an exception; with N
        // constants, index N returns null.
        if(columnIndex > MsiPerfmonTCPReportsTableColumnv4.values().length-1) {
            return null;
        }

        MsiPerfmonTCPReportsTableColumnv4 column = MsiPerfmonTCPReportsTableColumnv4.values()[columnIndex];
        return getValueAt(column, report, false);
    }

    /**
     * The first switch returns a dash for statistics-backed columns whose block is null, and the
     * second switch reads the value; columns not listed in the first switch (times, sequence
     * number, loss of confidence) read the element itself and skip the null check.
     */
    public Object getValueAt(MsiPerfmonTCPReportsTableColumnv4 column, ReportElement report, boolean isString) {
        // Show a dash when the statistics block the column reads from is missing
        switch (column) {
            case DATA_OCTETS_COUNT_IN:
            case DATA_OCTETS_COUNT_OUT:
            case DATA_SEG_COUNT_IN:
            case DATA_SEG_COUNT_OUT:
            case OCTETS_RETRANS:
            case SEGS_RETRANS:
            case RTT_SMOOTHED_MS:
            case RTT_SAMPLE_MS:
            case OCTETS_OUT_OF_ORDER:
            case RTT_AVERAGE_MS:
            case RTT_COUNT:
            case RTT_MAX_MS:
            case RTT_MIN_MS:
            case RTT_SUM_MS:
            case RTT_VAR_MS:
            case SEGS_IN:
            case SEGS_OUT:
            case LOST_EVENT_COUNT: {
                if (report.getTcpStatistics() == null) {
                    return "-";
                }
            }
            // Break leaves the first switch once the block is present, so the second switch can
            // read from it.
            break;
            case BIT_RATE_IN:
            case BIT_RATE_OUT:
            case DSCP:
            case DSCP_MASK:
            case DSCP_NUM:
            case OCTETS_COUNT_IN:
            case OCTETS_COUNT_OUT:
            case PACKET_COUNT_IN:
            case PACKET_COUNT_OUT:
            case PACKET_RATE_IN:
            case PACKET_RATE_OUT:
            case TTL:
            case TTL_MAX:
            case TTL_MIN: {
                if (report.getIpStatistics() == null) {
                    return "-";
                }
            }
            break;
        }


        // Each statistics case below is reached only after the matching null check above has
        // passed, so these getters are called on a non-null block.
        switch (column) {
            case DATA_OCTETS_COUNT_IN:
                return report.getTcpStatistics().getDataOctetsIn();
            case DATA_OCTETS_COUNT_OUT:
                return report.getTcpStatistics().getDataOctetsOut();
            case DATA_SEG_COUNT_IN:
                return report.getTcpStatistics().getDataSegsIn();
            case DATA_SEG_COUNT_OUT:
                return report.getTcpStatistics().getDataSegsOut();
            case OCTETS_RETRANS:
                return report.getTcpStatistics().getOctetsRetrans();
            case SEGS_RETRANS:
                return report.getTcpStatistics().getSegsRetrans();
            case RTT_SMOOTHED_MS:
                return report.getTcpStatistics().getRttSmoothedMs();
            case RTT_SAMPLE_MS:
                return report.getTcpStatistics().getRttSampleMs();
            case OCTETS_OUT_OF_ORDER:
                return report.getTcpStatistics().getRcvrOctetsOutoforder();
            case RTT_AVERAGE_MS:
                return report.getTcpStatistics().getRttAverageMs();
            case RTT_COUNT:
                return report.getTcpStatistics().getRttCount();
            case RTT_MAX_MS:
                return report.getTcpStatistics().getRttMaxMs();
            case RTT_MIN_MS:
                return report.getTcpStatistics().getRttMinMs();
            case RTT_SUM_MS:
                return report.getTcpStatistics().getRttSum();
            case RTT_VAR_MS:
                return report.getTcpStatistics().getRttVar();
            case SEGS_IN:
                return report.getTcpStatistics().getSegsIn();
            case SEGS_OUT:
                return report.getTcpStatistics().getSegsOut();
            case LOST_EVENT_COUNT:
                return report.getTcpStatistics().getRcvrLostEventCount();
            case BIT_RATE_IN:
                return report.getIpStatistics().getBitRateKbpsIn();
            case BIT_RATE_OUT:
                return report.getIpStatistics().getBitRateKbpsOut();
            case DSCP:
                return report.getIpStatistics().getDscpIn();
            case DSCP_MASK:
                return report.getIpStatistics().getDscpMaskIn();
            case DSCP_NUM:
                return report.getIpStatistics().getDscpNumIn();
            case OCTETS_COUNT_IN:
                return report.getIpStatistics().getOctetsIn();
            case OCTETS_COUNT_OUT:
                return report.getIpStatistics().getOctetsOut();
            case PACKET_COUNT_IN:
                return report.getIpStatistics().getPktCountIn();
            case PACKET_COUNT_OUT:
                return report.getIpStatistics().getPktCountOut();
            case PACKET_RATE_IN:
                return report.getIpStatistics().getPktRateIn();
            case PACKET_RATE_OUT:
                return report.getIpStatistics().getPktRateOut();
            case TTL:
                return report.getIpStatistics().getTtlIn();
            case TTL_MAX:
                return report.getIpStatistics().getTtlMaxIn();
            case TTL_MIN:
                return report.getIpStatistics().getTtlMinIn();
            // Interval and sequence fields come from the element itself and are returned as they
            // are, without a dash fallback.
            case END_TIME:
                return report.getIntervalEndTime();
            case LOSS_OF_CONFIDENCE:
                return report.isLossOfConfidence();
            case SEQ_NUM:
                return report.getSeqNumber();
            case START_TIME:
                return report.getIntervalStartTime();
            // Any enum constant without a case here fails with an exception, so a new column needs
            // a case in this switch, and also in the first switch if it reads a statistics block.
            default:
                throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
        }

    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // A new style is built on each call and sets left alignment for every cell, whatever the
        // row and column.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        return cellStyle;
    }

    @Override
    public boolean isCellStyleOn() {
        // Returning true tells the JIDE table to apply the styles from getCellStyleAt.
        return true;
    }

    @Override
    public void setData(MsiPerformanceMonitorReportResult reportElements) {
        // Clearing first makes each call replace the rows rather than append to them; the rows are
        // copied from getVersion4Results, and then orderColumns is called.
        reportList.clear();
        reportList.addAll(reportElements.getVersion4Results());
        orderColumns();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Every column is declared String, though cells can hold numbers, booleans or a dash;
        // Swing uses this class when it picks a renderer.
        return String.class;
    }

    /**
     * Published model events are ignored; the rows change only through setData.
     */
    @Override
    public void update(ModelEvent event) {
        // Nothing to do
    }

    @Override
    public void saveData(Window parent, File file) {

        try {

            // Lines end with the platform line separator, for example CRLF on Windows, not a fixed
            // newline.
            String lf = System.getProperty("line.separator");

            // Both streams are closed when the block ends, even on error, and the text is encoded
            // as UTF-8.
            try (OutputStream out = new FileOutputStream(file);
                    Writer writer = new OutputStreamWriter(out, "utf-8")) {

            // Header row: the column display names joined by commas, with no trailing comma.
            for (int c = 0; c < getColumnCount(); ++c) {
                writer.write(getColumnName(c));
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            // Rows are written from a copy of the list taken once before the loop.
            List<ReportElement> list = new ArrayList<ReportElement>();
            list.addAll(reportList);

            for (int r = 0; r < getRowCount(); ++r) {
                for (int c = 0; c < getColumnCount(); ++c) {
                    ReportElement report = list.get(r);
                    MsiPerfmonTCPReportsTableColumnv4 column = MsiPerfmonTCPReportsTableColumnv4.values()[c];

                    // String.valueOf turns a null cell into the text null and numbers into their
                    // decimal form.
                    String value = String.valueOf(getValueAt(column, report, true));
                    // A value containing a comma is wrapped in double quotes, so 1,200 is written
                    // as "1,200" and stays in one CSV field.
                    if(value.contains(",")) {
                        String newValue = "\""+value+"\"";
                        value = newValue;
                    }

                    writer.write(value);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
            }
        } catch (IOException e) {
            // A failure to open or write stops the export and shows the exception message in an
            // error dialog over the parent; any partly written file is left in place.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }
}
