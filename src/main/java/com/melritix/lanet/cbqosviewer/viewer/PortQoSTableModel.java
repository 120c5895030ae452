/*
 * Table model that lists the port QoS counters of one router object as rows of label, value and
 * unit, with three columns. Rows exist only when the object is a PortQosInterfaceStats; any other
 * object gives an empty table. The showAll flag switches between a full view of 24 rows and a
 * compact view of 12 rows holding the input and output pre-policy, post-policy and dropped
 * counters. getInterValueAt maps each row and column to a fixed label, a stats getter or a unit.
 * Cell styling paints the label and value columns in one background and the unit column in
 * another.
 */
package com.melritix.lanet.cbqosviewer.viewer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.inter.PortQosInterfaceStats;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

public class PortQoSTableModel extends AbstractTableModel implements StyleTableModel
{
	private String[] columnNames =
	{
		"Statistic Property",
		"Value",
		"Unit"
	};
	/**
	 * Any object may be stored, but only a PortQosInterfaceStats produces rows.
	 */
	private RouterStatsObject routerObject;

	/**
	 * True gives the 24-row view, false the 12-row view; getRowCount and getInterValueAt must
	 * agree on these counts.
	 */
	private boolean showAll;

	private static final long serialVersionUID = -960855782548626340L;

	/**
	 * A single style instance is changed and returned on every getCellStyleAt call, so a caller
	 * has to use it before asking for the next cell.
	 */
	private CellStyle cellStyle = new CellStyle();

	private final Color BACKGROUND1 = new Color(253, 253, 244);
	private final Color BACKGROUND2 = new Color(230, 230, 255);

	public PortQoSTableModel(RouterStatsObject routerObject)
	{
		this.routerObject = routerObject;
		showAll = true;
	}

	/**
	 * Firing a data change makes the table ask for the row count again, so it picks up the new
	 * count of 24 or 12.
	 */
	public void setShowAll(boolean showAll)
	{
		this.showAll = showAll;
		this.fireTableDataChanged();
	}

	/**
	 * These counts match the last case of each switch in getInterValueAt, 23 in the full view and
	 * 11 in the compact view.
	 */
	@Override
	public int getRowCount()
	{
		if (routerObject instanceof PortQosInterfaceStats)
		{
			if (showAll)
			{
				return 24;
			}
			else return 12;
		}
		else return 0;
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (routerObject instanceof PortQosInterfaceStats)
		{
			PortQosInterfaceStats stats = (PortQosInterfaceStats) routerObject;
			return getInterValueAt(stats, rowIndex, columnIndex);
		}
		else return null;
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	/**
	 * Columns 0 and 1 get the bluish background and column 2, the unit column, gets the pale
	 * yellow one.
	 */
	@Override
	public CellStyle getCellStyleAt(int row, int column)
	{
		if ((column == 0) || (column == 1))
		{
			cellStyle.setBackground(BACKGROUND2);
		}
		else cellStyle.setBackground(BACKGROUND1);

		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn()
	{
		return true;
	}

	/**
	 * Only swaps the object that later calls read; unlike setShowAll, it fires no table event
	 * itself.
	 */
	public void setObject(RouterStatsObject object)
	{
		routerObject = object;
	}

	/**
	 * Any column index other than 0 or 1 is treated as the unit column. In both views, a row with
	 * no case gives an empty string for label and unit and "N/A" for the value, because the
	 * default case leaves retval null.
	 */
	private Object getInterValueAt(PortQosInterfaceStats stats, int rowIndex, int columnIndex)
	{
		Object retval;
		if (showAll)
		{
			// In the full view, rows 0 to 11 are input counters and 12 to 23 are output counters,
			// in the same order, so row n + 12 is the output twin of row n.
			if (columnIndex == 0)
			{
				switch (rowIndex)
				{
					case 0:
						return "Input Pre-Policy Packets";
					case 1:
						return "Input Pre-Policy Bytes";
					case 2:
						return "Input Post-Policy Packets";
					case 3:
						return "Input Post-Policy Bytes";
					case 4:
						return "Input Dropped Packets";
					case 5:
						return "Input Dropped Bytes";
					case 6:
						return "Input Classified Packets";
					case 7:
						return "Input Classified Bytes";
					case 8:
						return "Input Unchanged Packets";
					case 9:
						return "Input Unchanged Bytes";
					case 10:
						return "Input In-Profile Packets";
					case 11:
						return "Input Out-of-Profile Packets";
					case 12:
						return "Output Pre-Policy Packets";
					case 13:
						return "Output Pre-Policy Bytes";
					case 14:
						return "Output Post-Policy Packets";
					case 15:
						return "Output Post-Policy Bytes";
					case 16:
						return "Output Dropped Packets";
					case 17:
						return "Output Dropped Bytes";
					case 18:
						return "Output Classified Packets";
					case 19:
						return "Output Classified Bytes";
					case 20:
						return "Output Unchanged Packets";
					case 21:
						return "Output Unchanged Bytes";
					case 22:
						return "Output In-Profile Packets";
					case 23:
						return "Output Out-of-Profile Packets";
					default:
						return "";
				}
			}
			else if (columnIndex == 1)
			{
				switch (rowIndex)
				{
					case 0:
						retval = stats.getInPrePolicyPkts();
						break;
					case 1:
						retval = stats.getInPrePolicyOcts();
						break;
					case 2:
						retval = stats.getInPostPolicyPkts();
						break;
					case 3:
						retval = stats.getInPostPolicyOcts();
						break;
					case 4:
						retval = stats.getInDropPkts();
						break;
					case 5:
						retval = stats.getInDropOcts();
						break;
					case 6:
						retval = stats.getInClassifiedPkts();
						break;
					case 7:
						retval = stats.getInClassifiedOcts();
						break;
					case 8:
						retval = stats.getInNoChangePkts();
						break;
					case 9:
						retval = stats.getInNoChangeOcts();
						break;
					case 10:
						retval = stats.getInInProfilePkts();
						break;
					case 11:
						retval = stats.getInOutProfilePkts();
						break;
					case 12:
						retval = stats.getOutPrePolicyPkts();
						break;
					case 13:
						retval = stats.getOutPrePolicyOcts();
						break;
					case 14:
						retval = stats.getOutPostPolicyPkts();
						break;
					case 15:
						retval = stats.getOutPostPolicyOcts();
						break;
					case 16:
						retval = stats.getOutDropPkts();
						break;
					case 17:
						retval = stats.getOutDropOcts();
						break;
					case 18:
						retval = stats.getOutClassifiedPkts();
						break;
					case 19:
						retval = stats.getOutClassifiedOcts();
						break;
					case 20:
						retval = stats.getOutNoChangePkts();
						break;
					case 21:
						retval = stats.getOutNoChangeOcts();
						break;
					case 22:
						retval = stats.getOutInProfilePkts();
						break;
					case 23:
						retval = stats.getOutOutProfilePkts();
						break;
					default:
						retval = null;
						break;
				}

				// A getter that returns null shows as "N/A", not as an empty cell.
				return retval == null ? "N/A" : retval;
			}
			else
			{
				// Packet and byte rows alternate, except that the in-profile and out-of-profile
				// rows (10, 11, 22 and 23) are all packet counts, so the even/odd pattern breaks
				// there.
				switch (rowIndex)
				{
					case 0:
					case 2:
					case 4:
					case 6:
					case 8:
					case 10:
					case 11:
					case 12:
					case 14:
					case 16:
					case 18:
					case 20:
					case 22:
					case 23:
						return "Packets";
					case 1:
					case 3:
					case 5:
					case 7:
					case 9:
					case 13:
					case 15:
					case 17:
					case 19:
					case 21:
						return "Bytes";
					default:
						return "";
				}
			}
		}
		else
		{
			// In the compact view, rows 0 to 5 are input and rows 6 to 11 are output counters. For
			// example, row 7 reads "Output Pre-Policy Bytes", takes its value from
			// getOutPrePolicyOcts and has the unit "Bytes".
			if (columnIndex == 0)
			{
				switch (rowIndex)
				{
					case 0:
						return "Input Pre-Policy Packets";
					case 1:
						return "Input Pre-Policy Bytes";
					case 2:
						return "Input Post-Policy Packets";
					case 3:
						return "Input Post-Policy Bytes";
					case 4:
						return "Input Dropped Packets";
					case 5:
						return "Input Dropped Bytes";
					case 6:
						return "Output Pre-Policy Packets";
					case 7:
						return "Output Pre-Policy Bytes";
					case 8:
						return "Output Post-Policy Packets";
					case 9:
						return "Output Post-Policy Bytes";
					case 10:
						return "Output Dropped Packets";
					case 11:
						return "Output Dropped Bytes";
					default:
						return "";
				}
			}
			else if (columnIndex == 1)
			{
				switch (rowIndex)
				{
					case 0:
						retval = stats.getInPrePolicyPkts();
						break;
					case 1:
						retval = stats.getInPrePolicyOcts();
						break;
					case 2:
						retval = stats.getInPostPolicyPkts();
						break;
					case 3:
						retval = stats.getInPostPolicyOcts();
						break;
					case 4:
						retval = stats.getInDropPkts();
						break;
					case 5:
						retval = stats.getInDropOcts();
						break;
					case 6:
						retval = stats.getOutPrePolicyPkts();
						break;
					case 7:
						retval = stats.getOutPrePolicyOcts();
						break;
					case 8:
						retval = stats.getOutPostPolicyPkts();
						break;
					case 9:
						retval = stats.getOutPostPolicyOcts();
						break;
					case 10:
						retval = stats.getOutDropPkts();
						break;
					case 11:
						retval = stats.getOutDropOcts();
						break;
					default:
						retval = null;
				}

				return retval == null ? "N/A" : retval;
			}
			else
			{
				// Here the pattern holds throughout: even rows count packets and odd rows count
				// bytes.
				switch (rowIndex)
				{
					case 0:
					case 2:
					case 4:
					case 6:
					case 8:
					case 10:
						return "Packets";
					case 1:
					case 3:
					case 5:
					case 7:
					case 9:
					case 11:
						return "Bytes";
					default:
						return "";
				}
			}
		}
	}
}
