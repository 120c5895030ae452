/*
 * Backs a JIDE grid that lists RTP performance monitor reports, one row per ReportElement and one
 * column per constant of MsiPerfmonRTPReportsTableColumn, taken by ordinal. setData replaces the
 * rows with the version 3 results and then calls the inherited orderColumns. Cell reads go through
 * the two-argument getValueAt, which resolves the column and delegates to the three-argument
 * overload. That overload returns "-" when the statistics group a column needs is absent. saveData
 * walks the same rows and columns and writes them as comma-separated text, while every cell is
 * styled left-aligned and model events are ignored.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.rtp;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.MsiPerfmonReportsTableModel;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.ReportElement;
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

public class MsiPerfmonRTPReportsTableModel extends MsiPerfmonReportsTableModel implements ModelSubscriber, StyleTableModel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Rows in display order, so row index equals list index; created once in the constructor and
     * refilled in place by setData.
     */
    private final List<ReportElement> reportList;

    public MsiPerfmonRTPReportsTableModel() {
        super();
        this.reportList = new ArrayList<>();
    }

    @Override
    public String getColumnName(int column) {
        // Column index is used directly as an enum ordinal, so an index outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        return MsiPerfmonRTPReportsTableColumn.values()[column].getDisplayName();
    }

    @Override
    public int getRowCount() {
        if (this.reportList != null) {
            int rowCount = this.reportList.size();
            return rowCount;
        }
        return 0;
    }

    @Override
    public int getColumnCount() {
        // Adding a constant to the column enum adds a column here, and the three-argument
        // getValueAt must then get a case for it or its default branch throws.
        return MsiPerfmonRTPReportsTableColumn.values().length;
    }

    /**
     * Direct row lookup; throws IndexOutOfBoundsException for an index outside 0 to getRowCount()
     * - 1.
     */
    public ReportElement getValueAt(int rowIndex) {
        return this.reportList.get(rowIndex);
	}
	
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Reads from a copy of the rows; the row is fetched before the column is checked, so a bad
        // row index throws even when the column index is also bad.
        List<ReportElement> list = new ArrayList<>();
        list.addAll(this.reportList);

        final ReportElement msiEndpoint = list.get(rowIndex);
        // A column index past the last enum constant yields null instead of an exception.
        if (columnIndex > MsiPerfmonRTPReportsTableColumn.values().length - 1) {
            return null;
		}
		
        final MsiPerfmonRTPReportsTableColumn column = MsiPerfmonRTPReportsTableColumn.values()[columnIndex];
		return getValueAt(column, msiEndpoint, false);
	}

    /**
     * Works in two passes: the first switch returns "-" when the statistics group behind the
     * column is missing, and the second reads the value. For example, a report with an empty RTP
     * stat list asked for JITTER_US returns "-", and one with null IP statistics asked for TTL
     * returns "-". Columns in neither guard group, such as START_TIME or SEQ_NUM, go straight to
     * the second switch.
     */
    public Object getValueAt(MsiPerfmonRTPReportsTableColumn column, ReportElement report, boolean isString) {
        switch (column) {
            case CSRC:
            case CSRC_COUNT:
            case DISCARDED_PACKET_COUNT:
            case DISCARDED_PACKET_RATE:
            case DUPLICATED_PACKET_COUNT:
            case FRACTION_LOST:
            case JITTER_CONTINUOUS_US:
            case JITTER_COUNT:
            case JITTER_MAX_US:
            case JITTER_MIN_US:
            case JITTER_US:
            case LOST_EVENT_COUNT:
            case OUT_OF_ORDER_PACKET_COUNT:
            case OWD_AVG_MS:
            case OWD_COUNT:
            case OWD_MAX_MS:
            case OWD_MIN_MS:
            case PAYLOAD_TYPE:
            case POST_REPAIR_PACKET_LOSS_COUNT:
            case RTP_BIT_RATE:
            case RTP_EXPECTED_PACKET_COUNT:
            case RTP_OCTETS_COUNT:
            case RTP_PACKET_COUNT:
            case RTP_PACKET_RATE:
            case RTP_PACKETS_LOST:
            case RTT_AVG_MS:
            case RTT_MAX_MS:
            case RTT_MIN_MS:
            case SSRC:
                // Only the first RTP stat element is checked; any further elements in the list are
                // never shown in this table.
                if ((report.getRtpStatElement().isEmpty()) || (report.getRtpStatElement().get(0).getRtpStatistics() == null)) {
                    return "-";
                }
                break;

            case FRAME_COUNT:
            case FRAME_DISCARDED_COUNT:
            case FRAME_GDR_COUNT:
            case FRAME_IDR_COUNT:
            case FRAME_LOST_COUNT:
            case FRAME_MAX_JITTER_MS:
            case FRAME_RATE:
            case FRAME_REPAIRED_COUNT:
            case INTRA_REQUEST:
            case VIDEO_REFRESH_REQUEST:
            case PICTURE_LOSS:
                // Frame and video request columns depend on elementary stream statistics, which
                // can be missing even when RTP statistics are present, so they get their own
                // guard.
                if ((report.getRtpStatElement().isEmpty()) || (report.getRtpStatElement().get(0).getElementaryStreamStatistics() == null)) {
                    return "-";
                }
                break;

            case BIT_RATE:
            case DSCP:
            case DSCP_MASK:
            case DSCP_NUM:
            case OCTETS_COUNT:
            case PACKET_COUNT:
            case PACKET_RATE:
            case TTL:
            case TTL_MAX:
            case TTL_MIN:
                // IP columns are read from the report itself rather than from a stream element, so
                // they do not depend on the RTP stat list being non-empty.
                if (report.getIpStatistics() == null) {
                    return "-";
                }
                break;

            default:
                break;
        }

        // Stays null when the stat list is empty; the guards above have already returned "-" for
        // every column that dereferences it, so it is never used while null.
        ReportElement.RtpStatElement rtpStatElement = null;
        if (!report.getRtpStatElement().isEmpty()) {
            rtpStatElement = report.getRtpStatElement().get(0);
        }

        switch (column) { 
            case CSRC:
                return rtpStatElement.getRtpStatistics().getCsrc();
            case CSRC_COUNT:
                return rtpStatElement.getRtpStatistics().getCsrcCount();
            case DISCARDED_PACKET_COUNT:
                return rtpStatElement.getRtpStatistics().getDiscardedPktCount();
            case DISCARDED_PACKET_RATE:
                return rtpStatElement.getRtpStatistics().getDiscardedPktRate();
            case DUPLICATED_PACKET_COUNT:
                return rtpStatElement.getRtpStatistics().getDuplicatedPktCount();
            case FRACTION_LOST:
                return rtpStatElement.getRtpStatistics().getFractionLost();
            case JITTER_CONTINUOUS_US:
                return rtpStatElement.getRtpStatistics().getJitterContinuousUs();
            case JITTER_COUNT:
                return rtpStatElement.getRtpStatistics().getJitterCount();
            case JITTER_MAX_US:
                return rtpStatElement.getRtpStatistics().getJitterMaxUs();
            case JITTER_MIN_US:
                return rtpStatElement.getRtpStatistics().getJitterMinUs();
            case JITTER_US:
                return rtpStatElement.getRtpStatistics().getJitterUs();
            case LOST_EVENT_COUNT:
                return rtpStatElement.getRtpStatistics().getLostEventCount();
            case OUT_OF_ORDER_PACKET_COUNT:
                return rtpStatElement.getRtpStatistics().getOutoforderPktCount();
            case OWD_AVG_MS:
                return rtpStatElement.getRtpStatistics().getOwdAvgMs();
            case OWD_COUNT:
                return rtpStatElement.getRtpStatistics().getOwdCount();
            case OWD_MAX_MS:
                return rtpStatElement.getRtpStatistics().getOwdMaxMs();
            case OWD_MIN_MS:
                return rtpStatElement.getRtpStatistics().getOwdMinMs();
            case PAYLOAD_TYPE:
                return rtpStatElement.getRtpStatistics().getPayloadType();
            case POST_REPAIR_PACKET_LOSS_COUNT:
                return rtpStatElement.getRtpStatistics().getPostRepairPktLossCount();
            case RTP_BIT_RATE:
                return rtpStatElement.getRtpStatistics().getBitRateKbps();
            case RTP_EXPECTED_PACKET_COUNT:
                return rtpStatElement.getRtpStatistics().getPktExpectedCount();
            case RTP_OCTETS_COUNT:
                return rtpStatElement.getRtpStatistics().getOctetsCount();
            case RTP_PACKET_COUNT:
                return rtpStatElement.getRtpStatistics().getPktCount();
            case RTP_PACKET_RATE:
                return rtpStatElement.getRtpStatistics().getPktRate();
            case RTP_PACKETS_LOST:
                return rtpStatElement.getRtpStatistics().getLostPktCount();
            case RTT_AVG_MS:
                return rtpStatElement.getRtpStatistics().getRttAvgMs();
            case RTT_MAX_MS:
                return rtpStatElement.getRtpStatistics().getRttMaxMs();
            case RTT_MIN_MS:
                return rtpStatElement.getRtpStatistics().getRttMinMs();
            case SSRC:
                // SSRC comes from the element rather than its RTP statistics, yet it is guarded by
                // the RTP statistics check, so it shows "-" whenever those statistics are null.
                return rtpStatElement.getSsrc();

            case FRAME_COUNT:
                return rtpStatElement.getElementaryStreamStatistics().getFrameCount();
            case FRAME_DISCARDED_COUNT:
                return rtpStatElement.getElementaryStreamStatistics().getFrameDiscardedCount();
            case FRAME_GDR_COUNT:
                return rtpStatElement.getElementaryStreamStatistics().getFrameGdrCount();
            case FRAME_IDR_COUNT:
                return rtpStatElement.getElementaryStreamStatistics().getFrameIdrCount();
            case FRAME_LOST_COUNT:
                return rtpStatElement.getElementaryStreamStatistics().getFrameLostCount();
            case FRAME_MAX_JITTER_MS:
                return rtpStatElement.getElementaryStreamStatistics().getFrameMaxJitterMs();
            case FRAME_RATE:
                return rtpStatElement.getElementaryStreamStatistics().getFrameRate();
            case FRAME_REPAIRED_COUNT:
                return rtpStatElement.getElementaryStreamStatistics().getFrameRepairedCount();
            case INTRA_REQUEST:
                return rtpStatElement.getElementaryStreamStatistics().getIntraRequest();
            case VIDEO_REFRESH_REQUEST:
                return rtpStatElement.getElementaryStreamStatistics().getVideoRefreshRequest();
            case PICTURE_LOSS:
                return rtpStatElement.getElementaryStreamStatistics().getPictureLoss();
            case BIT_RATE:
                return report.getIpStatistics().getBitRateKbps();
            case DSCP:
                return report.getIpStatistics().getDscp();
            case DSCP_MASK:
                return report.getIpStatistics().getDscpMask();
            case DSCP_NUM:
                return report.getIpStatistics().getDscpNum();
            case OCTETS_COUNT:
                return report.getIpStatistics().getOctetsCount();
            case PACKET_COUNT:
                return report.getIpStatistics().getPktCount();
            case PACKET_RATE:
                return report.getIpStatistics().getPktRate();
            case TTL:
                return report.getIpStatistics().getTtl();
            case TTL_MAX:
                return report.getIpStatistics().getTtlMax();
            case TTL_MIN:
                return report.getIpStatistics().getTtlMin();
            // Interval times, the loss of confidence flag and the sequence number have no guard
            // and are returned as the report holds them.
            case END_TIME:
                return report.getIntervalEndTime();
            case LOSS_OF_CONFIDENCE:
                return report.isLossOfConfidence();
            case SEQ_NUM:
                return report.getSeqNumber();
            case START_TIME:
                return report.getIntervalStartTime();

            // Reached only by an enum constant listed in neither switch; each new column needs a
            // case in the second switch.
            default:
                throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
        }
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // A fresh style is built on every call, and every cell, numeric ones included, is
        // left-aligned whatever its row or column.
        CellStyle cellStyle = new CellStyle();

        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        
        return cellStyle;
    }

    /**
     * Returning true makes the JIDE grid apply the styles from getCellStyleAt.
     */
    public boolean isCellStyleOn() {
        return true;
    }

    @Override
    public void setData(MsiPerformanceMonitorReportResult perfmonReports){
        // Clears before reading the argument, so a null result throws after the old rows are gone
        // and leaves the table empty.
        this.reportList.clear();
        this.reportList.addAll(perfmonReports.getVersion3Results());
        // Called after the new rows are in place.
        this.orderColumns();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Declares String for every column even though getValueAt returns the raw getter values,
        // such as the Boolean from isLossOfConfidence.
        return String.class;
    }

    public void update(ModelEvent modelEvent) {
        // Model events are not used by this table model.
    }

    @Override
    public void saveData(Window parent, File file) {
        // Try-with-resources closes the writer and then the stream; FileOutputStream truncates an
        // existing file, and the text is encoded as UTF-8.
        try (OutputStream out = new FileOutputStream(file);
                Writer writer = new OutputStreamWriter(out, "utf-8")) {
            // Uses the platform line separator, so the line endings in the file depend on the
            // machine that saves it.
            String lf = System.getProperty("line.separator");
    
            // Header row of display names separated by commas, with no comma after the last name;
            // the names are written without quoting.
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(this.getColumnName(c));
                if (c < this.getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            
            writer.write(lf);
    
            List<ReportElement> list = new ArrayList<>();
            list.addAll(this.reportList);
    
            // Row and column counts come from the same methods the grid uses, so the file matches
            // the table layout column for column.
            for (int r = 0; r < this.getRowCount(); r++) {
                for (int c = 0; c < this.getColumnCount(); c++) {
                    final ReportElement msiEndpoint = list.get(r);
		            final MsiPerfmonRTPReportsTableColumn column = MsiPerfmonRTPReportsTableColumn.values()[c];
                    // String.valueOf turns a null value into the text "null" and a Boolean into
                    // "true" or "false"; placeholder cells are written as "-".
                    String value = String.valueOf(getValueAt(column, msiEndpoint, true));
                    // Only values that contain a comma are quoted, and they are wrapped as they
                    // are, so a value such as 1,2 is written as "1,2".
                    if (value.contains(",")) {
                        String newValue = '"' + value + '"';
                        value = newValue;
                    }
                    writer.write(value);
                    if (c < this.getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            // The failure is reported in a modal error dialog and not rethrown, so the caller
            // cannot tell the save failed, and anything written before the error stays in the
            // file.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }

}
