/*
 * Three-column Swing table model over a Vector of PolicyMatch rows: a fixed match-type label, the
 * row's DSCP value and its policy template. The add, remove and update methods change the vector
 * and fire the matching table event so attached tables refresh. Only the policy column can be
 * edited from the table.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.ui.replicableproperties.performancegroup.BuiltInPerformanceGroupPolicyTemplates;
import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MatchTableModel extends AbstractTableModel
{
	public static final String MATCH_COL = "Match Type";
	public static final String VALUE_COL = "Value";
	public static final String POLICY_COL = "Policy";

	public static final int MATCH_COL_IDX = 0;
	public static final int VALUE_COL_IDX = 1;
	public static final int POLICY_COL_IDX = 2;

	private static final String[] columnNames = {MATCH_COL, VALUE_COL, POLICY_COL};
	/**
	 * Holds the vector passed in by reference, so changes made here are visible to the caller;
	 * setMatches swaps in another one and redraws the whole table.
	 */
	private Vector<PolicyMatch> data;

	public MatchTableModel(final Vector<PolicyMatch> data)
	{
		this.data = data;
	}

	public void setMatches(final Vector<PolicyMatch> matches)
	{
		this.data = matches;
		fireTableDataChanged();
	}

	public void addMatch(final PolicyMatch match)
	{
		this.data.add(match);
		fireTableRowsInserted(this.getRowCount() - 1, this.getRowCount() - 1);
	}

	/**
	 * An index outside 0 to size appends instead; with three rows, index 5 or -1 both add at row
	 * 3, and index 3 also lands at the end.
	 */
	public void addMatch(final int index, final PolicyMatch match)
	{
		if (index < 0 || index > this.data.size())
		{
			this.addMatch(match);
		}
		else
		{
			this.data.add(index, match);
			fireTableRowsInserted(index, index);
		}
	}

	public void removeMatch(final int matchIndex)
	{
		this.data.remove(matchIndex);
		fireTableRowsDeleted(matchIndex, matchIndex);
	}

	/**
	 * Looks the row up with indexOf, so the first element equal to match is removed; a match not
	 * present does nothing.
	 */
	public void removeMatch(final PolicyMatch match)
	{
		int rowIndex = this.data.indexOf(match);
		if (rowIndex != -1)
		{
			removeMatch(rowIndex);
		}
	}

	public final PolicyMatch getMatch(final int matchIndex)
	{
		return this.data.get(matchIndex);
	}

	public void updateMatch(final int matchIndex, final Dscp newDscpValue)
	{
		this.getMatch(matchIndex).setDscpValue(newDscpValue);

		// Only the value cell of that row is reported as changed.
		fireTableCellUpdated(matchIndex, VALUE_COL_IDX);

	}

	@Override
	public String getColumnName(final int col)
	{
		return columnNames[col].toString();
	}

	@Override
	public int getRowCount()
	{
		return this.data.size();
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public boolean isCellEditable(final int row, final int col)
	{
		if (col == POLICY_COL_IDX)
		{
			return true;
		}
		return false;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex)
	{
		switch (columnIndex)
		{
			case MATCH_COL_IDX:
				// Every row shows the same literal in the first column.
				return "MATCH";
			case VALUE_COL_IDX:
				return data.get(rowIndex).getDscpValue();
			case POLICY_COL_IDX:
				return data.get(rowIndex).getTemplate();
			default:
				return null;
		}
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
	{
		// Values of any other type, or for other columns, are not stored; the call falls through
		// to AbstractTableModel.setValueAt, whose implementation is empty.
		if (columnIndex == POLICY_COL_IDX && aValue instanceof BuiltInPerformanceGroupPolicyTemplates)
		{
			PolicyMatch policyMatch = data.get(rowIndex);
			policyMatch.setTemplate((BuiltInPerformanceGroupPolicyTemplates) aValue);

			fireTableRowsUpdated(rowIndex, rowIndex);

		}

		super.setValueAt(aValue, rowIndex, columnIndex);
	}


}
