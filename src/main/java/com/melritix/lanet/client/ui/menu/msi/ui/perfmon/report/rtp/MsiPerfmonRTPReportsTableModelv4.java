/*
 * Presents version-4 RTP performance-monitor report elements as a table with one row per report
 * element and one column per MsiPerfmonRTPReportsTableColumnv4 constant, in the constants'
 * declaration order. setData replaces the rows. getValueAt turns a column constant into a value
 * read from the report itself, from its first RTP stat element, or from its IP statistics, and
 * shows a dash when the needed statistics block is absent. saveData walks the same rows and
 * columns through that lookup to write comma-separated text, and every cell is given a
 * left-aligned style.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.rtp;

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

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiPerfmonRTPReportsTableModelv4 extends MsiPerfmonReportsTableModel implements ModelSubscriber, StyleTableModel {
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Row storage, indexed the same way as table rows. The field is final and setData refills it
     * in place, so the list object itself never changes.
     */
    private final List<ReportElement> reportList =  new ArrayList<ReportElement>();

    @Override
    public String getColumnName(final int column) {
        // A column index is the constant's ordinal, so index 0 is the first declared constant; an
        // index past the last one throws ArrayIndexOutOfBoundsException here.
        return MsiPerfmonRTPReportsTableColumnv4.values()[column].getDisplayName();
    }
    
    @Override
    public int getRowCount() {
        if (reportList != null) {
            final int rowCount = reportList.size();
            return rowCount;
        }
        return 0;
    }

    @Override
    public int getColumnCount() {
        return MsiPerfmonRTPReportsTableColumnv4.values().length;
    }

    /**
     * Gives callers the whole report behind a row rather than one cell; a row outside 0 to size-1
     * throws IndexOutOfBoundsException.
     */
    public ReportElement getValueAt(final int rowIndex) {
        return reportList.get(rowIndex);
    }
        
    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
    	// The row is fetched from a copy of the rows before the column index is checked, so a bad
    	// row index throws even when the column check would have returned null.
    	final List<ReportElement> list = new ArrayList<>();
        list.addAll(reportList);
        final ReportElement msiEndpoint = list.get(rowIndex);
        // With N column constants, index N or higher returns null instead of throwing.
        if(columnIndex > MsiPerfmonRTPReportsTableColumnv4.values().length -1) {
	    	return null;
        }
        final MsiPerfmonRTPReportsTableColumnv4 column = MsiPerfmonRTPReportsTableColumnv4.values()[columnIndex];
        return this.getValueAt(column, msiEndpoint, false);
    }

	/**
	 * Uses two passes over the column: the first switch returns "-" when the statistics block that
	 * column reads is missing, and the second switch reads the value. Only element 0 of the RTP
	 * stat list is ever read, so any later elements are not shown.
	 */
	public Object getValueAt(final MsiPerfmonRTPReportsTableColumnv4 column, final ReportElement report, final boolean isString) {
		// Columns whose statistics block is missing are shown as a dash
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
			// Any column in this group reaches the second switch only if an RTP stat element
			// exists and its RTP statistics are non-null, so the getters below can dereference
			// both without checks. SSRC is in this group, so it shows a dash whenever the RTP
			// statistics are null, even though its value is read from the element itself.
			if(report.getRtpStatElement().isEmpty() || report.getRtpStatElement().get(0).getRtpStatistics() == null) {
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
			// The frame and picture columns read elementary-stream statistics instead, so they can
			// show values while the RTP-statistics columns of the same row show dashes, or the
			// other way round.
			if(report.getRtpStatElement().isEmpty() || report.getRtpStatElement().get(0).getElementaryStreamStatistics() == null) {
				return "-";
			}
			break;
		case BIT_RATE_IN:
		case BIT_RATE_OUT:
		case DSCP_IN:
		case DSCP_MASK_IN:
		case DSCP_NUM:		
		case OCTETS_COUNT_IN:
		case OCTETS_COUNT_OUT:
		case PACKET_COUNT_IN:
		case PACKET_COUNT_OUT:
		case PACKET_RATE_IN:
		case PACKET_RATE_OUT:
		case TTL_IN:
		case TTL_MAX:
		case TTL_MIN:
			// The IP columns depend only on the report's own IP statistics and not on any RTP stat
			// element.
			if(report.getIpStatistics() == null) {
				return "-";
			}
			break;
		default:
			break;
		}
		
		// This stays null when the report has no RTP stat element. It is only dereferenced for
		// columns that passed the guard above, so that case never reaches the getters below.
		ReportElement.RtpStatElement rtpStatElement = null;		
		if(!report.getRtpStatElement().isEmpty()) {
			rtpStatElement = report.getRtpStatElement().get(0);
		}
		
		switch (column) {
		// END_TIME, LOSS_OF_CONFIDENCE, SEQ_NUM and START_TIME come straight from the report, so
		// no guard applies and they never show a dash.
		case END_TIME:
			return report.getIntervalEndTime();
		case LOSS_OF_CONFIDENCE:
			return report.isLossOfConfidence();
		case SEQ_NUM:
			return report.getSeqNumber();
		case START_TIME:
			return report.getIntervalStartTime();
		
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
			
		case BIT_RATE_IN:
			return report.getIpStatistics().getBitRateKbpsIn();
		case BIT_RATE_OUT:
			return report.getIpStatistics().getBitRateKbpsOut();
		case DSCP_IN:
			return report.getIpStatistics().getDscpIn();
		case DSCP_MASK_IN:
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
		case TTL_IN:
			return report.getIpStatistics().getTtlIn();
		case TTL_MAX:
			return report.getIpStatistics().getTtlMaxIn();
		case TTL_MIN:
			return report.getIpStatistics().getTtlMinIn();
		// Reached by any column constant handled by neither switch. Such a constant also falls
		// through the default of the first switch, so it gets no dash and throws here instead.
		default:
			throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}
	}

	@Override
	public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex) {
		// A new style is built on every call, and every cell gets the same left alignment whatever
		// its row or column.
		final CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(JLabel.LEFT);
		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn() {
		return true;
	}
	
	@Override
	public void setData(final MsiPerformanceMonitorReportResult perfmonReports) {
		// The old rows are cleared before the new ones are added, so if reading the new results
		// throws, the table is left empty rather than holding the previous data.
		reportList.clear();
		reportList.addAll(perfmonReports.getVersion4Results());
        orderColumns();
	}
	
    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        // Every column is declared as String even though getValueAt can return other types, for
        // example a Boolean for LOSS_OF_CONFIDENCE.
        return String.class;
    }

    @Override
    public void update(final ModelEvent event) {
    	
    }
    
    @Override
    public void saveData(final Window parent, final File file) {
        // The try-with-resources block closes the writer and the stream even when a write fails,
        // and text is encoded as UTF-8.
        try (final OutputStream out = new FileOutputStream(file);
                final Writer writer = new OutputStreamWriter(out, "utf-8")) {
            // The platform line separator is used, so the same data gives CRLF line endings on
            // Windows and LF elsewhere.
            final String lf = System.getProperty("line.separator");
            // The header row holds the columns' display names, with a comma between names but none
            // after the last.
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);
        	final List<ReportElement> list = new ArrayList<>();
            list.addAll(reportList);
            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                	final ReportElement msiEndpoint = list.get(r);
                	final MsiPerfmonRTPReportsTableColumnv4 column = MsiPerfmonRTPReportsTableColumnv4.values()[c];
                	// Values are built through the same lookup as the table, so a missing block is
                	// written as "-", and String.valueOf writes "null" when a getter returns null.
                	String value = String.valueOf(this.getValueAt(column, msiEndpoint, true));
                	// A value containing a comma is wrapped in double quotes so it stays in one
                	// field, for example 1,2 is written as "1,2".
                	if(value.contains(",")) {
                		value = "\"" + value + "\"";
                	}
                    writer.write(value);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
        } catch (final IOException e) {
        	// An IOException is shown to the user in an error dialog with its message; rows
        	// written before the failure remain in the file.
        	JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }
}
