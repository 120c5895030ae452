package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tree model with two fixed top rows, group schedules and ungrouped tests. Each change updates
 * both the tree rows and the IpSlaConfigure configuration.
 */
public class IpslaManageTreeTableModel extends TreeTableModel<Row> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final IpSlaConfigure ipslaConfigure;
	private final IpslaGroupScheduleParentRow groupScheduleParentRow;
	private final IpslaParentRow ipslaParentRow;
	/**
	 * Keyed by ipsla id. A later row with the same id replaces the earlier entry. Only rows that
	 * directly under a group or the ipsla parent row are indexed.
	 */
	private Map<String, IpslaRow> idToIpslaRowMap = new HashMap<String, IpslaRow>();

	public IpslaManageTreeTableModel(IpSlaConfigure ipslaConfigure, IpslaGroupScheduleParentRow groupScheduleParentRow,
			IpslaParentRow ipslaParentRow)
	{
		ValidationUtils.checkNull(ipslaConfigure);
		ValidationUtils.checkNull(groupScheduleParentRow);
		ValidationUtils.checkNull(ipslaParentRow);

		this.ipslaConfigure = ipslaConfigure;
		this.groupScheduleParentRow = groupScheduleParentRow;
		this.ipslaParentRow = ipslaParentRow;

		// The group schedule parent is added first, so it is shown above the ungrouped tests.
		addRow(this.groupScheduleParentRow);
		addRow(this.ipslaParentRow);

		// Update map with any rows that have already been set
		if (this.groupScheduleParentRow.hasChildren()) {
			for (Object childObject : this.groupScheduleParentRow.getChildren()) {
				// Every child of the group schedule parent must be an IpslaGroupScheduleRow, or
				// this cast throws.
				updateIpslaRowMap((IpslaGroupScheduleRow)childObject);
			}
		}
		updateIpslaRowMap(this.ipslaParentRow);
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0: return "ID";
		case 1: return "Start Time";
		case 2: return "Type";
		default: return "";
		}
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	public void moveIpslaToGroupSchedule(String groupScheduleId, String ipslaId) {
		List<String> ipslaIds = Arrays.asList(ipslaId);
		moveIpslasToGroupSchedule(groupScheduleId, ipslaIds);
	}

	public void moveIpslasToGroupSchedule(String groupScheduleId, Collection<String> ipslaIds) {
		ValidationUtils.checkNull(groupScheduleId);
		ValidationUtils.checkNull(ipslaIds);

		// The id must name an existing group row. A null row here fails when its schedule is read.
		IpslaGroupScheduleRow targetGroupRow = getGroupScheduleRow(groupScheduleId);
		// Matches ungrouped and already grouped rows, so a test can move from one group to
		// another.
		List<IpslaRow> ipslaRows = getIpslaRowsFromParent(ipslaIds);
		// TODO: the source and target groups are replaced once per moved ipsla
		for (IpslaRow ipslaRow : ipslaRows) {
			String ipslaId = ipslaRow.getIpslaId();

			try {
				// Remove from current parent
				if (ipslaRow.getParent() instanceof IpslaGroupScheduleRow) {
					IpslaGroupScheduleRow sourceGroupRow = (IpslaGroupScheduleRow)ipslaRow.getParent();
					IpSlaGroupSchedule sourceGroupSchedule = sourceGroupRow.getGroupSchedule();

					// removeIpSla returns the updated schedule. That result is what gets stored on
					// the row and sent to the configuration.
					sourceGroupSchedule = sourceGroupSchedule.removeIpSla(ipslaRow.getIpsla());
					sourceGroupRow.setGroupSchedule(sourceGroupSchedule);
					sourceGroupRow.removeChild(ipslaRow);

					ipslaConfigure.replaceIpSlaGroupSchedule(this, sourceGroupSchedule);
				} else {
					ipslaParentRow.removeChild(ipslaRow);
				}

				// Add to new group
				IpSlaGroupSchedule targetGroupSchedule = targetGroupRow.getGroupSchedule();
				targetGroupSchedule = targetGroupSchedule.addIpSla(ipslaRow.getIpsla());
				targetGroupRow.setGroupSchedule(targetGroupSchedule);
				ipslaConfigure.replaceIpSlaGroupSchedule(this, targetGroupSchedule);

				// Stop the ipsla if it has its own schedule
				if (ipslaConfigure.hasIpSlaSchedule(ipslaId)) {
					ipslaConfigure.stopIpSla(ipslaId);
				}
			} catch (InvalidChangeException e) {
				LOGGER.warn("Failed to perform ipsla action: " + ipslaId, e);
			}
		}
		// Runs even for rows whose configuration change threw, so the tree can hold a row the
		// configuration rejected.
		targetGroupRow.addChildren(0, ipslaRows);
	}

	public void moveIpslaFromGroupSchedule(String groupScheduleId, String ipslaId) {
		List<String> ipslaIds = Arrays.asList(ipslaId);
		moveIpslasFromGroupSchedule(groupScheduleId, ipslaIds);
	}

	public void moveIpslasFromGroupSchedule(String groupScheduleId, List<String> ipslaIds) {
		ValidationUtils.checkNull(groupScheduleId);
		ValidationUtils.checkNull(ipslaIds);

		// Rows are matched in every group, but only groupScheduleId's row and schedule are changed
		// below.
		List<IpslaRow> ipslaRows = getIpslaRowsFromGroupParent(ipslaIds);
		for (IpslaRow ipslaRow : ipslaRows) {
			IpslaGroupScheduleRow scheduleRow = getGroupScheduleRow(groupScheduleId);
			scheduleRow.removeChild(ipslaRow);
			IpSlaGroupSchedule groupSchedule = scheduleRow.getGroupSchedule();
			groupSchedule = groupSchedule.removeIpSla(ipslaRow.getIpsla());
			scheduleRow.setGroupSchedule(groupSchedule);

			try {
				// Replace the group schedule in the configuration
				if (ipslaConfigure.hasIpSlaGroupSchedule(groupSchedule)) {
					// Unsaved groups get only their row updated. No configuration change is made
					// for them.
					ipslaConfigure.replaceIpSlaGroupSchedule(this, groupSchedule);
				}
			} catch (InvalidChangeException e) {
				LOGGER.warn("Failed to perform ipsla action: " + ipslaRow.getIpslaId(), e);
			}
		}
		ipslaParentRow.addChildren(0, ipslaRows);
	}

	public void addGroupScheduleRow(IpslaGroupScheduleRow groupScheduleRow) {
		ValidationUtils.checkNull(groupScheduleRow);
		groupScheduleParentRow.addChild(groupScheduleRow);
		updateIpslaRowMap(groupScheduleRow);
	}

	// The Map<ipslaId, IpslaRow> speeds up lookups by using a Map instead of paging
	// through all the tree table's IpslaRow objects
	private void updateIpslaRowMap(ExpandableRow parentRow) {
		if (parentRow.getChildren() != null) {
			for (Object childObject : parentRow.getChildren()) {
				if (childObject instanceof IpslaRow) {
					IpslaRow ipslaRow = (IpslaRow)childObject;
					idToIpslaRowMap.put(ipslaRow.getIpslaId(), ipslaRow);
				}
			}
		}
	}

	public void removeGroupSchedule(IpSlaGroupSchedule groupSchedule) {
		ValidationUtils.checkNull(groupSchedule);
		removeGroupSchedules(Arrays.asList(groupSchedule));
	}

	public void removeGroupSchedules(List<IpSlaGroupSchedule> groupSchedules) {
		ValidationUtils.checkNull(groupSchedules);

		for (IpSlaGroupSchedule groupSchedule : groupSchedules) {
			// Remove from the configuration
			if (ipslaConfigure.hasIpSlaGroupSchedule(groupSchedule)) {
				try {
					ipslaConfigure.removeIpSlaGroupSchedule(this, groupSchedule);
				} catch (InvalidChangeException e) {
					LOGGER.warn("Failed to remove group schedule: " + groupSchedule.getId(), e);
					continue;
				}
			}

			IpslaGroupScheduleRow groupScheduleRow = getGroupScheduleRow(groupSchedule.getId());
			if (groupScheduleRow != null) {
				// Move all children into the ipsla parent
				@SuppressWarnings("rawtypes")
				List children = groupScheduleRow.getChildren();
				if ((children != null) && !children.isEmpty()) {
					// Children go in at index 0 of the ungrouped list before the group row is
					// dropped. Their map entries stay valid because the row objects are kept.
					ipslaParentRow.addChildren(0, children);
				}
				groupScheduleParentRow.removeChild(groupScheduleRow);
			}
		}
	}

	public void replaceGroupSchedule(IpSlaGroupSchedule groupSchedule) {
		ValidationUtils.checkNull(groupSchedule);
		// The group row must exist, or this is null and the next line throws.
		IpslaGroupScheduleRow groupRow = getGroupScheduleRow(groupSchedule.getId());
		groupRow.setGroupSchedule(groupSchedule);
	}

	public void addIpslaRow(IpslaRow ipslaRow) {
		ValidationUtils.checkNull(ipslaRow);
		ipslaParentRow.addChild(ipslaRow);
		idToIpslaRowMap.put(ipslaRow.getIpslaId(), ipslaRow);
	}

	public void removeIpsla(String ipslaId) {
		ValidationUtils.checkNull(ipslaId);
		removeIpslas(Arrays.asList(ipslaId));
	}

	public void removeIpslas(List<String> ipslaIds) {
		ValidationUtils.checkNull(ipslaIds);

		// Build a map of rows-per-group to be removed
		Map<IpslaGroupScheduleRow, List<IpslaRow>> rowsToRemoveMap =
				new HashMap<IpslaGroupScheduleRow, List<IpslaRow>>();
		Map<String, IpSlaGroupSchedule> groupScheduleMap = new HashMap<String, IpSlaGroupSchedule>();

		// Identify which rows to remove
		for (String ipslaId : ipslaIds) {
			// Ids with no indexed row are ignored.
			if (idToIpslaRowMap.containsKey(ipslaId)) {
				final IpslaRow ipslaRow = idToIpslaRowMap.get(ipslaId);
				IpSla ipsla = ipslaRow.getIpsla();
				// Only remove the Ipsla if it is known to the configuration
				if (ipslaConfigure.hasIpSla(ipslaRow.getIpslaId())) {
					try {
						ipslaConfigure.removeIpSla(this, ipsla);
					} catch (InvalidChangeException e) {
						LOGGER.warn("Failed to remove ipsla: " + ipslaRow.getIpslaId(), e);
						continue;
					}
				}
				if (ipslaRow.getParent() == ipslaParentRow) {
					// The ungrouped row is removed later on the Swing event thread. The
					// configuration removal above runs first.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ipslaParentRow.removeChild(ipslaRow);
						}
					});
				} else {
				IpslaGroupScheduleRow groupScheduleRow = (IpslaGroupScheduleRow)ipslaRow.getParent();
				if (rowsToRemoveMap.containsKey(groupScheduleRow)) {
					rowsToRemoveMap.get(groupScheduleRow).add(ipslaRow);
				} else {
					List<IpslaRow> ipslaRows = new ArrayList<IpslaRow>();
					ipslaRows.add(ipslaRow);
					rowsToRemoveMap.put(groupScheduleRow, ipslaRows);
				}
				// Track which ipsla to be removed per group, so each group
				// is only replaced once
				String groupScheduleId = groupScheduleRow.getGroupScheduleId();
				// Edits for the same group stack up. Removing tests 3 and 5 from group G gives one
				// G schedule without both, replaced once after the loop.
				IpSlaGroupSchedule modifiedGroupSchedule = groupScheduleMap.get(groupScheduleId);
				if (modifiedGroupSchedule == null) {
					modifiedGroupSchedule = groupScheduleRow.getGroupSchedule();
				}
				modifiedGroupSchedule = modifiedGroupSchedule.removeIpSla(ipsla);
				groupScheduleMap.put(groupScheduleId, modifiedGroupSchedule);
				}
				idToIpslaRowMap.remove(ipslaId);

				// Remove from group
				for (Map.Entry<IpslaGroupScheduleRow, List<IpslaRow>> entry : rowsToRemoveMap.entrySet()) {
					// Runs again for every id over all groups seen so far. Rows already removed
					// are simply not found the second time.
					entry.getKey().getChildren().removeAll(entry.getValue());
				}
			}
		}

		// Group replacements happen after all tests are removed from the configuration.
		for (IpSlaGroupSchedule groupSchedule : groupScheduleMap.values()) {
			if (ipslaConfigure.hasIpSlaGroupSchedule(groupSchedule)) {
				try {
					ipslaConfigure.replaceIpSlaGroupSchedule(this, groupSchedule);
				} catch (InvalidChangeException e) {
					LOGGER.warn("Failed to replace ipsla group schedule: " + groupSchedule.getId());
				}
			}
		}
	}

	public void replaceIpsla(IpSla ipsla) {
		replaceIpslas(Arrays.asList(ipsla));
	}

	public void replaceIpslas(List<IpSla> ipslas) {
		ValidationUtils.checkNull(ipslas);

		Map<String, IpSla> ipslaMap = new HashMap<String, IpSla>();
		for (IpSla ipsla : ipslas) {
			// When ids repeat, the last IpSla given for that id wins. Ids with no row are ignored.
			ipslaMap.put(ipsla.getId(), ipsla);
		}
		for (IpslaRow ipslaRow : getIpslaRowsFromParent(ipslaMap.keySet())) {
			ipslaRow.setIpsla(ipslaMap.get(ipslaRow.getIpslaId()));
		}
	}

	/**
	 * Linear scan of group rows. Returns null when no group has this id.
	 */
	public IpslaGroupScheduleRow getGroupScheduleRow(String groupScheduleId) {
		@SuppressWarnings("rawtypes")
		List children = groupScheduleParentRow.getChildren();
		if (children != null) {
			for (Object child : children) {
				if (child instanceof IpslaGroupScheduleRow) {
					IpslaGroupScheduleRow scheduleRow = (IpslaGroupScheduleRow)child;
					if (scheduleRow.getGroupScheduleId().equals(groupScheduleId)) {
						return scheduleRow;
					}
				}
			}
		}
		return null;
	}

	public IpslaRow getIpslaRowFromParent(String ipslaId) {
		List<String> ipslaIds = Arrays.asList(ipslaId);
		List<IpslaRow> ipslaRows = getIpslaRowsFromParent(ipslaIds);
		if (ipslaRows.isEmpty()) {
			return null;
		}
		return ipslaRows.get(0);
	}

	/**
	 * Despite the name, this also searches inside groups. Ungrouped matches come first, so
	 * getIpslaRowFromParent prefers an ungrouped row.
	 */
	public List<IpslaRow> getIpslaRowsFromParent(Collection<String> ipslaIds) {
		List<IpslaRow> rows = new ArrayList<IpslaRow>();
		if (ipslaParentRow.hasChildren()) {
			for (Object child : ipslaParentRow.getChildren()) {
				if (child instanceof IpslaRow) {
					IpslaRow ipslaRow = (IpslaRow)child;
					if (ipslaIds.contains(ipslaRow.getIpslaId())) {
						rows.add(ipslaRow);
					}
				}
			}
		}
		rows.addAll(getIpslaRowsFromGroupParent(ipslaIds));
		return rows;
	}

	/**
	 * Looks only one level deep, at the direct IpslaRow children of each group.
	 */
	private List<IpslaRow> getIpslaRowsFromGroupParent(Collection<String> ipslaIds) {
		List<IpslaRow> rows = new ArrayList<IpslaRow>();
		if (groupScheduleParentRow.hasChildren()) {
			for (Object child : groupScheduleParentRow.getChildren()) {
				if (child instanceof IpslaGroupScheduleRow) {
					IpslaGroupScheduleRow scheduleRow = (IpslaGroupScheduleRow)child;
					if (scheduleRow.hasChildren()) {
						for (Object scheduleChild : scheduleRow.getChildren()) {
							if (scheduleChild instanceof IpslaRow) {
								IpslaRow ipslaRow = (IpslaRow)scheduleChild;
								if (ipslaIds.contains(ipslaRow.getIpslaId())) {
									rows.add(ipslaRow);
								}
							}
						}
					}
				}
			}
		}
		return rows;
	}
}
