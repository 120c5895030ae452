/*
 * Serves mediatrace hop results to a JIDE table, with one row per responder hop and one column per
 * MediatraceTableColumn constant. getValueAt resolves a cell in two passes. The first pass handles
 * columns shared by every traffic type; the second handles RTP-only or TCP-only columns, chosen by
 * the hop profile's type. Anything that does not apply shows "-". getCellStyleAt reuses the same
 * resolver to colour device and RTP loss cells, and saveData walks the same rows and columns with
 * export values to write a CSV file. Every accessor reads through the model passed to setData, and
 * getRowCount returns zero while that model or its hop list is null.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficProfile.Type;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficRtpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficTcpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class MediatraceTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel
{
	private static final int ROW_COUNT = 13;

	private static final String TRACEROUTE = "Traceroute";

	/**
	 * Source of the hop list; setData stores the reference as given, and every accessor reads
	 * through it on each call.
	 */
	private MediatraceModel mediatraceModel;

	private IpProtocol ipProtocol;

	@Override
	public String getColumnName(final int column)
	{
		return MediatraceTableColumn.values()[column].getDisplayName();
	}

	@Override
	public int getRowCount()
	{
		if (mediatraceModel == null || mediatraceModel.getHopData() == null)
		{
			return 0;
		}

		// One row per hop, in the order of the model's hop list.
		return mediatraceModel.getHopData().size();
	}

	@Override
	public int getColumnCount()
	{
		return MediatraceTableColumn.values().length;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex)
	{
		return getValueAt(rowIndex, columnIndex, false);
	}

	/**
	 * forExport selects the raw bit-rate averages instead of the kilobit averages shown on screen;
	 * rowIndex must be below getRowCount, because the hop list is indexed directly.
	 */
	public Object getValueAt(final int rowIndex, final int columnIndex, final boolean forExport)
	{
		final MediatraceResponder mediatraceResponder = this.mediatraceModel.getHopData().get(rowIndex);
		final MediatraceTableColumn column = MediatraceTableColumn.values()[columnIndex];

		final Object value = getValueAt(column, mediatraceResponder, forExport);
		return value;
	}

	/**
	 * Takes a column and responder instead of indices, so getCellStyleAt can resolve a cell too.
	 * The first switch has no default, so columns it does not handle drop through to the
	 * traffic-type checks below.
	 */
	public Object getValueAt(final MediatraceTableColumn column, final MediatraceResponder responder, final boolean forExport)
	{
		final MediatracePerTrafficProfile profile = responder.getMediatracePerTrafficProfile();

		switch (column)
		{
			case DEVICE:
				return responder.getHostName();
			case HOP_NUMBER:
				return responder.getHopCount();
			case INGRESS_INTERFACE:
				// A hop with no profile, or whose hop type is Traceroute, shows "-" for the
				// interface and IP metric columns.
				if (profile == null || TRACEROUTE.equals(profile.getHopType()))
					return "-";
				return responder.getIngressInterface();
			case EGRESS_INTERFACE:
				if (profile == null || TRACEROUTE.equals(profile.getHopType()))
					return "-";
				return responder.getEgressInterface();
			case IP_PACKET_DROPS:
				if (profile == null || TRACEROUTE.equals(profile.getHopType()))
					return "-";
				return profile.getIpPacketDropCount();
			case IP_PACKET_DROP_REASON:
				if (profile == null || TRACEROUTE.equals(profile.getHopType()))
					return "-";
				return profile.getPacketDropReason();
			case IP_BIT_RATE:
				if (profile == null || TRACEROUTE.equals(profile.getHopType()))
					return "-";
				return forExport ? profile.getIpBitRateAverage() : profile.getIpKiloBitRateAverage();
			case DSCP:
				if (profile == null || TRACEROUTE.equals(profile.getHopType()))
					return "-";
				return profile.getIpDscp();
			// Trace RTT and hop type skip the Traceroute test, so a traceroute hop whose RTT is 12
			// shows 12 here but "-" under Ingress interface.
			case TRACE_RTT:
				if (profile == null)
				{
					return "-";
				}
				else
				{
					final Integer rttValue = profile.getTraceRtt();
					return rttValue == null ? "-" : rttValue;
				}
			case HOP_TYPE:
				if (profile == null)
				{
					return "-";
				}
				else
				{
					final String hopType = profile.getHopType();
					return hopType == null ? "-" : hopType;
				}
		}

		//Infos that depend on the type of traffic!
		if (profile != null && profile.getType() == Type.RTP)
		{
			// The cast relies on the profile's type being RTP. A column not listed here, such as
			// RTT_DELAY on an RTP hop, breaks out and reaches the trailing "-".
			final MediatracePerTrafficRtpProfile rtpProfile = (MediatracePerTrafficRtpProfile) profile;

			switch (column)
			{
				case MEDIA_BIT_RATE:
					if (rtpProfile == null || TRACEROUTE.equals(rtpProfile.getHopType()))
						return "-";
					return forExport ? rtpProfile.getMediaBitRateAverage() : rtpProfile.getMediaKiloBitRateAverage();
				case RTP_JITTER:
					if (rtpProfile == null || TRACEROUTE.equals(rtpProfile.getHopType()))
						return "-";
					return rtpProfile.getRtpInterarrivalJitterAverage();
				case RTP_PACKET_LOST:
					if (rtpProfile == null || TRACEROUTE.equals(rtpProfile.getHopType()))
						return "-";
					return rtpProfile.getRtpPacketLost();
				case RTP_PACKET_EXPECTED:
					if (rtpProfile == null || TRACEROUTE.equals(rtpProfile.getHopType()))
						return "-";
					return rtpProfile.getRtpPacketsExpected();
				case RTP_PACKET_LOSS:
					if (rtpProfile == null || TRACEROUTE.equals(rtpProfile.getHopType()))
						return "-";
					return rtpProfile.getRtpLossPercent();
				default:
					break;
			}

		}
		else if (profile != null && profile.getType() == Type.TCP)
		{
			final MediatracePerTrafficTcpProfile tcpProfile = (MediatracePerTrafficTcpProfile) profile;

			switch (column)
			{
				case RTT_DELAY:
					// An RTT delay equal to 0xFFFFFFFFL is displayed as "-", the same as the other
					// unavailable cases.
					if (tcpProfile == null || TRACEROUTE.equals(tcpProfile.getHopType()) || tcpProfile.getRttDelay() == 0xFFFFFFFFL)
						return "-";
					return tcpProfile.getRttDelay();
				case LOST_EVENT_COUNT:
					if (tcpProfile == null || TRACEROUTE.equals(tcpProfile.getHopType()))
						return "-";
					return tcpProfile.getLostEventCount();
				default:
					break;
			}
		}

		// Reached by any column the branches above did not resolve, for example RTP_JITTER on a
		// TCP hop, or any traffic-specific column when the profile is null; such cells end as "-".
		boolean columnExists = false;

		for (final MediatraceTableColumn mtCol : MediatraceTableColumn.values())
		{
			if (mtCol.equals(column))
			{
				columnExists = true;
				break;
			}
		}

		if (!columnExists)
		{
			throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}

		return "-";
	}

	@Override
	public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex)
	{
		// Every cell is right-aligned. Colours are added only when the hop type is not Traceroute,
		// which includes hops with no profile or a null hop type.
		final CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);

		final MediatraceResponder mediatraceResponder = this.mediatraceModel.getHopData().get(rowIndex);
		final MediatraceTableColumn column = MediatraceTableColumn.values()[columnIndex];

		String hopType = null;

		final MediatracePerTrafficProfile profile = mediatraceResponder.getMediatracePerTrafficProfile();
		if (profile != null)
		{
			hopType = profile.getHopType();
		}

		if (!TRACEROUTE.equals(hopType))
		{
			Object value = null;
			switch (column)
			{
				case DEVICE:
					// The device cell gets the FAILED background when metric collection for that
					// hop did not succeed.
					if (!mediatraceResponder.isSuccessfulMetricCollection())
					{
						cellStyle.setBackground(MediatraceFlowSegmentImpl.FAILED);
					}
					break;
				case RTP_PACKET_LOSS:
					// Loss colouring reuses the display value, so a "-" string is not a Double and
					// leaves the cell uncoloured. Above 1 is WARNING: 1.5 warns, while 1.0 or 0.0
					// show GOOD.
					value = getValueAt(column, mediatraceResponder, false);
					if (value instanceof Double)
					{
						if (((Double) value) > 1)
						{
							cellStyle.setBackground(MediatraceFlowSegmentImpl.WARNING);
						}
						else
						{
							cellStyle.setBackground(MediatraceFlowSegmentImpl.GOOD);
						}
					}
					break;
				default:
					break;
			}
		}

		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn()
	{
		return true;
	}

	/**
	 * Stores the reference only; rows and values follow whatever hop list this model holds when
	 * the table next asks.
	 */
	public void setData(final MediatraceModel mediatraceModel)
	{
		this.mediatraceModel = mediatraceModel;
	}

	/**
	 * The type comes from the first hop's profile only. It is null when there is no model, no
	 * hops or no profile on the first hop.
	 */
	public Type getType()
	{
		if (mediatraceModel != null && mediatraceModel.getHopData() != null && !mediatraceModel.getHopData().isEmpty()
				&& mediatraceModel.getHopData().get(0).getMediatracePerTrafficProfile() != null)
		{
			return this.mediatraceModel.getHopData().get(0).getMediatracePerTrafficProfile().getType();
		}
		else
		{
			return null;
		}
	}

	@Override
	public void update(final ModelEvent event)
	{
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex)
	{
		return String.class;
	}

	@Override
	public void fireTableDataChanged()
	{
	}

	/**
	 * Writes a CSV file: one header line of column names, then one line per hop, encoded in UTF-8
	 * and ended with the platform line separator. The try-with-resources closes the writer and
	 * stream even when a write fails.
	 */
	protected void saveData(final Window parent, final File file)
	{
		final String lineSeparator = System.getProperty("line.separator");
		try (final OutputStream out = new FileOutputStream(file);
			 final Writer writer = new OutputStreamWriter(out, "utf-8"))
		{
			for (int c = 0; c < getColumnCount(); c++)
			{
				String name = getColumnName(c);
				// A bit-rate column name gets " (bps)" appended, because export writes
				// bit-per-second values.
				if (MediatraceTableColumn.MEDIA_BIT_RATE.getDisplayName().equals(name) || MediatraceTableColumn.IP_BIT_RATE.getDisplayName().equals(name))
				{
					name = String.format("%s (bps)", name);
				}
				writer.write(name);
				if (c < getColumnCount() - 1)
				{
					writer.write(',');
				}
			}

			writer.write(lineSeparator);

			for (int r = 0; r < getRowCount(); r++)
			{
				for (int c = 0; c < getColumnCount(); c++)
				{
					// Export values are requested so bit-rate cells match the unit named in their
					// header; String.valueOf turns a null value into the text "null".
					String value = String.valueOf(getValueAt(r, c, true));

					// A value containing a comma is wrapped in double quotes to stay one CSV
					// field, e.g. Gi0/1,Gi0/2 becomes "Gi0/1,Gi0/2".
					if (value.contains(","))
					{
						final String newValue = "\"" + value + "\"";
						value = newValue;
					}

					writer.write(value);

					if (c < getColumnCount() - 1)
					{
						writer.write(',');
					}
				}

				writer.write(lineSeparator);
			}
		}
		catch (final IOException e)
		{
			// Open and write failures are reported in an error dialog over parent instead of being
			// thrown; lines already written stay in the file.
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Count Data", JOptionPane.ERROR_MESSAGE);
		}
	}

}
