/*
 * Presents mediatrace results as a transposed grid: each row is one metric and each column after
 * the first is one responder hop, with column 0 holding the metric labels. getValueAt builds a
 * cell from the hop's per-traffic profile and shows "-" for traceroute hops or missing profiles.
 * getCellStyleAt colors the device and loss rows by collection success and loss level. saveData
 * writes the same grid as comma-separated text, using the column names and the export form of
 * getValueAt. Model events and data-change notifications are ignored, so no refresh is triggered
 * from here.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.CellStyle;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficRtpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class MediatraceRtpRowTableModel extends MediatraceRowTableModel
{
	/**
	 * Fixed at 15 because getValueAt defines labels only for rows 0 through 14; any other row
	 * index would come back as an empty string.
	 */
	private static final int ROW_COUNT = 15;
	/**
	 * Hop type that marks a traceroute-only hop; such hops show "-" for interface and traffic
	 * metrics.
	 */
	private static final String TRACEROUTE = "Traceroute";

	@Override
	public String getColumnName(int column)
	{
		if (column == 0) {
			return "";
		} else if (getData().getHopData() == null) {
			return "";
		} else {
			MediatraceResponder responder = getData().getHopData().get(column - 1);
			return responder.getHostName();
		}
	}

	@Override
	public int getRowCount()
	{
		return ROW_COUNT;
	}

	@Override
	public int getColumnCount()
	{
		if (getData() == null) {
			return 1;
		}
		return getData().getHopData().size() + 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return getValueAt(rowIndex, columnIndex, false);
	}

	/**
	 * forExport selects raw bits per second for the media and IP bit-rate rows instead of the
	 * kilobit values used on screen; every other cell is the same in both modes.
	 */
	public Object getValueAt(int rowIndex, int columnIndex, boolean forExport)
	{
		if (getData() == null) {
			return "";
		}
		if ( columnIndex == 0 ) {
			if (rowIndex == 0) return MediatraceTableColumn.DEVICE.getDisplayName();
			if (rowIndex == 1) return MediatraceTableColumn.HOP_NUMBER.getDisplayName();
			if (rowIndex == 2) return MediatraceTableColumn.HOP_TYPE.getDisplayName();
			if (rowIndex == 3) return MediatraceTableColumn.INGRESS_INTERFACE.getDisplayName();
			if (rowIndex == 4) return MediatraceTableColumn.EGRESS_INTERFACE.getDisplayName();
			if (rowIndex == 5) return MediatraceTableColumn.RTP_JITTER.getDisplayName();
			if (rowIndex == 6) return MediatraceTableColumn.RTP_PACKET_LOST.getDisplayName();
			if (rowIndex == 7) return MediatraceTableColumn.RTP_PACKET_EXPECTED.getDisplayName();
			if (rowIndex == 8) return MediatraceTableColumn.RTP_PACKET_LOSS.getDisplayName();
			if (rowIndex == 9) return MediatraceTableColumn.IP_PACKET_DROPS.getDisplayName();
			if (rowIndex == 10) return MediatraceTableColumn.IP_PACKET_DROP_REASON.getDisplayName();
			if (rowIndex == 11) return MediatraceTableColumn.MEDIA_BIT_RATE.getDisplayName();
			if (rowIndex == 12) return MediatraceTableColumn.IP_BIT_RATE.getDisplayName();
			if (rowIndex == 13) return MediatraceTableColumn.DSCP.getDisplayName();
			if (rowIndex == 14) 	return MediatraceTableColumn.TRACE_RTT.getDisplayName();
		} else {
			// Column index is shifted by one because column 0 is the label column.
			MediatraceResponder responder = getData().getHopData().get(columnIndex - 1);

			MediatracePerTrafficProfile prof = responder.getMediatracePerTrafficProfile();
			if (rowIndex == 0) return responder.getHostName();

			if (rowIndex == 1) return responder.getHopCount();

			if (rowIndex == 2) {
				if (prof == null) return "N/A";

				String hopType = prof.getHopType();
				return hopType == null ? "N/A" : hopType;
			}

			if (rowIndex == 3) {
				if (prof == null || TRACEROUTE.equals(prof.getHopType())) return "-";

				return(responder.getIngressInterface());
			}

			if (rowIndex == 4) {
				if (prof == null || TRACEROUTE.equals(prof.getHopType())) return "-";

				return responder.getEgressInterface();
			}


				// Rows 5 to 8 and 11 are filled only for RTP profiles; for any other profile type,
				// or no profile, they match no branch and end as an empty string rather than "-".
				if (prof != null && prof.getType() == MediatracePerTrafficProfile.Type.RTP) {
					MediatracePerTrafficRtpProfile profile = (MediatracePerTrafficRtpProfile)prof;
					if (rowIndex == 5) {
						if (profile == null || TRACEROUTE.equals(profile.getHopType())) return "-";

						return profile.getRtpInterarrivalJitterAverage();
					}
					if (rowIndex == 6) {
						if (profile == null || TRACEROUTE.equals(profile.getHopType())) return "-";

						return profile.getRtpPacketLost();
					}
					if (rowIndex == 7) {
						if (profile == null || TRACEROUTE.equals(profile.getHopType())) return "-";

						return profile.getRtpPacketsExpected();
					}
					if (rowIndex == 8) {
						if (profile == null || TRACEROUTE.equals(profile.getHopType())) return "-";

						return profile.getRtpLossPercent();
					}
					if (rowIndex == 11) {	// media bitrate
						if (profile == null || TRACEROUTE.equals(profile.getHopType())) return "-";

						return forExport ? profile.getMediaBitRateAverage() : profile.getMediaKiloBitRateAverage();
					}

				}

			if (rowIndex == 9) {
				if (prof == null || TRACEROUTE.equals(prof.getHopType())) return "-";

				return prof.getIpPacketDropCount();
			}

			if (rowIndex == 10) {
				if (prof == null || TRACEROUTE.equals(prof.getHopType())) return "-";

				return prof.getPacketDropReason();
			}

			if (rowIndex == 12) {	// ip bitrate
				if (prof == null || TRACEROUTE.equals(prof.getHopType())) return "-";

				return forExport ? prof.getIpBitRateAverage() : prof.getIpKiloBitRateAverage();
			}

			if (rowIndex == 13) {
				if (prof == null || TRACEROUTE.equals(prof.getHopType())) return "-";

				return prof.getIpDscp();
			}

			// Trace RTT is shown for traceroute hops too, since only a missing profile or missing
			// value yields "-".
			if (rowIndex == 14) {
				if (prof == null) return "-";
				Integer rttValue = prof.getTraceRtt();
				return rttValue == null ? "-" : rttValue;
			}
		}
		return "";
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
	{
		CellStyle cellStyle = new CellStyle();
		if (columnIndex == 0) {
			cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		} else {
			MediatraceResponder responder = getData().getHopData().get(columnIndex - 1);
			MediatracePerTrafficProfile rtpProfile = responder.getMediatracePerTrafficProfile();
			String hopType = null;
			if (rtpProfile != null) {
				hopType = rtpProfile.getHopType();
			}
			if (rowIndex == 0) {
				if (!TRACEROUTE.equals(hopType) && !responder.isSuccessfulMetricCollection())
					cellStyle.setBackground(MediatraceFlowSegmentImpl.FAILED);
			} else if (rowIndex == 8 && !TRACEROUTE.equals(hopType) && rtpProfile != null && rtpProfile.getType() == MediatracePerTrafficProfile.Type.RTP) {
				if (((MediatracePerTrafficRtpProfile)rtpProfile).getRtpLossPercent() > 1.0)
					cellStyle.setBackground(MediatraceFlowSegmentImpl.WARNING);
				else
					cellStyle.setBackground(MediatraceFlowSegmentImpl.GOOD);
			}
			cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return cellStyle;
	}

	public boolean isCellStyleOn()
	{
		return true;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}

	@Override
	public void fireTableDataChanged()
	{
		// Overridden to suppress the superclass refresh
	}

	public void update(ModelEvent event)
	{
		// No automatic updating
	}

    @Override
    protected void saveData(Window parent, File file)
	{
        try (OutputStream out = new FileOutputStream(file);
                Writer writer = new OutputStreamWriter(out, "utf-8")) {
            String lf = System.getProperty("line.separator");
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));
                if (c < getColumnCount() - 1) writer.write(',');
            }
            writer.write(lf);
            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    String value = String.valueOf(getValueAt(r, c, true));
                    // Export values are in bits per second, so the two bit-rate labels get a unit
                    // suffix, e.g. "IP Bit Rate (bps)".
                    if (MediatraceTableColumn.MEDIA_BIT_RATE.getDisplayName().equals(value) || MediatraceTableColumn.IP_BIT_RATE.getDisplayName().equals(value))
                    	value = String.format("%s (bps)", value);
                    // A value containing a comma is wrapped in double quotes so it stays a single
                    // CSV field.
                    if (value.contains(",")) {
                    	String newValue = "\"" + value + "\"";
                    	value = newValue;
                    }
                    writer.write(value);
                    if (c < getColumnCount() - 1) writer.write(',');
                }
                writer.write(lf);
            }
        }
        catch (IOException e) {
            JOptionPane.showMessageDialog(parent,
                "Error saving file!\n" + e.getMessage(),
                "Save Count Data", JOptionPane.ERROR_MESSAGE);
        }
    }

}
