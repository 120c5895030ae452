/*
 * Presents the mediatrace hop table transposed for TCP traffic. Column 0 carries row labels taken
 * from MediatraceTableColumn display names, and each further column is one hop, headed by its host
 * name. Shared rows are resolved by row index first; RTT delay and lost event count are filled
 * only for hops whose profile type is TCP. Cells show "-" where a hop is a Traceroute hop or has
 * no profile. getCellStyleAt colours the device and packet drop rows, and saveData exports the
 * grid as CSV using export values.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.CellStyle;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficProfile.Type;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficTcpProfile;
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

public class MediatraceTcpRowTableModel extends MediatraceRowTableModel
{
	/**
	 * Rows 0 to 11 carry data; rows 12 to 14 have no label, and every cell in them is an empty
	 * string.
	 */
	private static final int ROW_COUNT = 15;

	private static final String TRACEROUTE = "Traceroute";

	@Override
	public String getColumnName(final int column)
	{
		if (column == 0)
		{
			return "";
		}

		if (getData().getHopData() == null)
		{
			return "";
		}

		// Column c maps to hop c - 1, because column 0 is the label column.
		return getData().getHopData().get(column - 1).getHostName();
	}

	@Override
	public int getRowCount()
	{
		return ROW_COUNT;
	}

	@Override
	public int getColumnCount()
	{
		// With no model, only the label column remains; three hops give four columns.
		if (getData() == null)
		{
			return 1;
		}

		return getData().getHopData().size() + 1; // Add 1 to include the column with row names.
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex)
	{
		return getValueAt(rowIndex, columnIndex, false);
	}

	public Object getValueAt(final int rowIndex, final int columnIndex, final boolean forExport)
	{
		// Without a model every cell is empty, matching the single label column that
		// getColumnCount reports.
		if (getData() == null)
		{
			return "";
		}

		if (columnIndex == 0)
		{
			if (rowIndex == 0)
			{
				return MediatraceTableColumn.DEVICE.getDisplayName();
			}
			else if (rowIndex == 1)
			{
				return MediatraceTableColumn.HOP_NUMBER.getDisplayName();
			}
			else if (rowIndex == 2)
			{
				return MediatraceTableColumn.HOP_TYPE.getDisplayName();
			}
			else if (rowIndex == 3)
			{
				return MediatraceTableColumn.INGRESS_INTERFACE.getDisplayName();
			}
			else if (rowIndex == 4)
			{
				return MediatraceTableColumn.EGRESS_INTERFACE.getDisplayName();
			}
			else if (rowIndex == 5)
			{
				return MediatraceTableColumn.RTT_DELAY.getDisplayName();
			}
			else if (rowIndex == 6)
			{
				return MediatraceTableColumn.LOST_EVENT_COUNT.getDisplayName();
			}
			else if (rowIndex == 7)
			{
				return MediatraceTableColumn.IP_PACKET_DROPS.getDisplayName();
			}
			else if (rowIndex == 8)
			{
				return MediatraceTableColumn.IP_PACKET_DROP_REASON.getDisplayName();
			}
			else if (rowIndex == 9)
			{
				return MediatraceTableColumn.IP_BIT_RATE.getDisplayName();
			}
			else if (rowIndex == 10)
			{
				return MediatraceTableColumn.DSCP.getDisplayName();
			}
			else if (rowIndex == 11)
			{
				return MediatraceTableColumn.TRACE_RTT.getDisplayName();
			}
			else
			{
				return "";
			}
		}
		else
		{
			// Data columns index the hop list at columnIndex - 1.
			final MediatraceResponder responder = getData().getHopData().get(columnIndex - 1);

			final MediatracePerTrafficProfile prof = responder.getMediatracePerTrafficProfile();

			if (rowIndex == 0)
			{
				return responder.getHostName();
			}
			else if (rowIndex == 1)
			{
				return responder.getHopCount();
			}
			else if (rowIndex == 2)
			{
				if (prof == null)
				{
					return "-";
				}
				else
				{
					final String hopType = prof.getHopType();
					return hopType == null ? "-" : hopType;
				}
			}
			else if (rowIndex == 3)
			{
				if (prof == null || TRACEROUTE.equals(prof.getHopType()))
					return "-";
				return responder.getIngressInterface();
			}
			else if (rowIndex == 4)
			{
				if (prof == null || TRACEROUTE.equals(prof.getHopType()))
					return "-";
				return responder.getEgressInterface();
			}
			else if (prof != null && prof.getType() == Type.TCP)
			{
				final MediatracePerTrafficTcpProfile profile = (MediatracePerTrafficTcpProfile) prof;

				if (rowIndex == 5)
				{
					// An RTT delay equal to 0xFFFFFFFFL is displayed as "-".
					if (profile == null || TRACEROUTE.equals(profile.getHopType()) || profile.getRttDelay() == 0xFFFFFFFFL)
						return "-";
					return profile.getRttDelay();
				}
				else if (rowIndex == 6)
				{
					if (profile == null || TRACEROUTE.equals(profile.getHopType()))
						return "-";
					return profile.getLostEventCount();
				}
			}

			if (rowIndex == 7)
			{
				if (prof == null || TRACEROUTE.equals(prof.getHopType()))
					return "-";
				return prof.getIpPacketDropCount();
			}
			else if (rowIndex == 8)
			{
				if (prof == null || TRACEROUTE.equals(prof.getHopType()))
					return "-";
				return prof.getPacketDropReason();
			}
			else if (rowIndex == 9)
			{
				if (prof == null || TRACEROUTE.equals(prof.getHopType()))
					return "-";
				// Export writes the bit-rate average; the screen shows the kilobit average.
				return forExport ? prof.getIpBitRateAverage() : prof.getIpKiloBitRateAverage();
			}
			else if (rowIndex == 10)
			{
				if (prof == null || TRACEROUTE.equals(prof.getHopType()))
					return "-";
				return prof.getIpDscp();
			}
			else if (rowIndex == 11)
			{
				// Trace RTT skips the Traceroute test, so traceroute hops still show their RTT.
				if (prof == null)
				{
					return "-";
				}
				else
				{
					final Integer rttValue = prof.getTraceRtt();
					return rttValue == null ? "-" : rttValue;
				}
			}
			else
			{
				return "";
			}
		}
	}

	@Override
	public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex)
	{
		final CellStyle cellStyle = new CellStyle();

		// The label column is left-aligned and never coloured; data cells are right-aligned after
		// any colouring below.
		if (columnIndex == 0)
		{
			cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		}
		else
		{
			final MediatraceResponder responder = getData().getHopData().get(columnIndex - 1);

			String hopType = null;
			final MediatracePerTrafficProfile profile = responder.getMediatracePerTrafficProfile();
			if (profile != null)
			{
				hopType = profile.getHopType();
			}

			// The device row gets the FAILED background for a non-Traceroute hop whose metric
			// collection did not succeed.
			if (rowIndex == 0)
			{
				if (!TRACEROUTE.equals(hopType))
				{
					if (!responder.isSuccessfulMetricCollection())
					{
						cellStyle.setBackground(MediatraceFlowSegmentImpl.FAILED);
					}
				}
			}
			else if (rowIndex == 7)
			{
				// Drop colouring applies only to non-Traceroute TCP hops: more than one drop is
				// WARNING, so 2 warns while 0 or 1 show GOOD.
				if (!TRACEROUTE.equals(hopType) && profile != null && profile.getType() == Type.TCP)
				{
					if (((MediatracePerTrafficTcpProfile) profile).getIpPacketDropCount() > 1)
					{
						cellStyle.setBackground(MediatraceFlowSegmentImpl.WARNING);
					}
					else
					{
						cellStyle.setBackground(MediatraceFlowSegmentImpl.GOOD);
					}
				}
			}

			cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		}

		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn()
	{
		return true;
	}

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

	@Override
	protected void saveData(final Window parent, final File file)
	{
		// The header line is an empty first field followed by hop host names. The bit-rate unit
		// suffix goes on the matching row label cell instead, so the IP bit rate label is written
		// with " (bps)" appended.
		try (final OutputStream out = new FileOutputStream(file);
			 final Writer writer = new OutputStreamWriter(out, "utf-8"))
		{
			final String lineSeparator = System.getProperty("line.separator");

			for (int c = 0; c < getColumnCount(); c++)
			{
				writer.write(getColumnName(c));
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
					// String.valueOf turns a null value into "null"; any value holding a comma is
					// then quoted as one field.
					String value = String.valueOf(getValueAt(r, c, true));
					if (MediatraceTableColumn.MEDIA_BIT_RATE.getDisplayName().equals(value) || MediatraceTableColumn.IP_BIT_RATE.getDisplayName().equals(value))
					{
						value = String.format("%s (bps)", value);
					}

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
			// Open and write failures show an error dialog over parent instead of propagating.
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Count Data", JOptionPane.ERROR_MESSAGE);
		}
	}
}
