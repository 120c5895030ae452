/*
 * Builds the route map tree: route map rows, entry rows by sequence number beneath them, and under
 * each entry its match rows (or one implicit-match row) followed by its set rows. update rebuilds
 * every row from a config model and a statistics map keyed by route map name. It also keeps both
 * of them for exportData, which writes the same hierarchy to a comma-separated text file.
 */
package com.melritix.lanet.client.ui.routing.pbr.visualization;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.lanet.client.ui.acl.BaseExpandableRow;
import com.melritix.lanet.client.ui.routing.pbr.config.PBRConfigureDialog;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapEntryStatistic;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapStatistics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

public class RouteMapTreeTableModel extends TreeTableModel<BaseExpandableRow> implements StyleTableModel {
	/**
	 * The header order must match the index constants below, since both getColumnCount and the
	 * export header read this array.
	 */
	private final String[] COLUMN_NAMES = new String[] {"Name", "Packets", "Bytes", "Applied Interfaces"}; //$NON-NLS-1$

	public static final int NAME_COLUMN_INDEX = 0;
	public static final int PACKETS_COLUMN_INDEX = 1;
	public static final int BYTES_COLUMN_INDEX = 2;
	public static final int INTERFACES_INDEX = 3;

	private CellStyle cellStyle;
	private Map<String, RouteMapStatistics> statistics;
	private ConfigModel configModel;

	/**
	 * No root is given to the superclass, and rows come only from update, so a null config model
	 * gives an empty table.
	 */
	public RouteMapTreeTableModel(Map<String, RouteMapStatistics> statistics, ConfigModel configModel) {
		super(null);
		cellStyle = new CellStyle();
		update(statistics, configModel);
	}

	public void update(Map<String, RouteMapStatistics> statistics, ConfigModel configModel) {
		this.statistics = statistics;
		this.configModel = configModel;
		// Removes every existing row from the front before adding new ones, so repeated updates
		// never duplicate route maps.
		while (getRowCount() > 0) {
			removeRow(0);
		}

		List<BaseExpandableRow> newRows = makeRows(configModel, statistics);
		for (BaseExpandableRow row : newRows) {
			addRow(row);
		}

		refresh();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return COLUMN_NAMES[columnIndex];
	}

	/**
	 * Returns an empty list for a null config model; a null statistics map still builds the full
	 * tree, with every entry showing "(refresh)". Route maps with no applied interfaces are
	 * skipped.
	 */
	private static List<BaseExpandableRow> makeRows(ConfigModel configModel, Map<String, RouteMapStatistics> allRouteMapStats) {
		List<BaseExpandableRow> rows = new ArrayList<BaseExpandableRow>();
		RouteMapStatistics routeMapStats = null;
		boolean hasStats = allRouteMapStats != null;

		if (configModel == null) return rows;

		for (String routeMapName : configModel.getRouteMapNames()) {
			if (configModel.getRouteMapInstances(routeMapName).isEmpty()) {
				continue;
			}
			// routeMapStats is reassigned for each route map, so a map missing from the statistics
			// gets null instead of the previous map's value.
			if (hasStats) {
				routeMapStats = allRouteMapStats.get(routeMapName);
			}

			BaseExpandableRow row = new RouteMapExpandableRow(routeMapName, configModel.getRouteMapInstances(routeMapName));
			rows.add(row);

			for (Map.Entry<Integer, RouteMapEntry> routeMapEntry : configModel.getRouteMapEntries(routeMapName).entrySet()) {
				// Any missing level (no statistics map, no stats for this route map, no stats for
				// this sequence number) yields null.
				RouteMapEntryStatistic entryStat = hasStats && routeMapStats != null ? routeMapStats.getEntryStatistics().get(routeMapEntry.getKey()) : null;
				BaseExpandableRow child = new RouteMapEntryExpandableRow(routeMapEntry.getKey(), entryStat);
				row.addChild(child);

				// An entry without match clauses gets the implicit-match row, so every entry row
				// has at least one child before its set rows.
				if (configModel.getRouteMapMatches(routeMapEntry.getValue()).size() > 0) {
					for (RouteMapMatch match : configModel.getRouteMapMatches(routeMapEntry.getValue())) {
						BaseExpandableRow matchRow = new RouteMapMatchExpandableRow(match);
						child.addChild(matchRow);
					}
				} else {
					child.addChild(new RouteMapImplicitMatchExpandableRow());
				}

				for (RouteMapSet set : configModel.getRouteMapSets(routeMapEntry.getValue())) {
					BaseExpandableRow setRow = new RouteMapSetExpandableRow(set);
					child.addChild(setRow);
				}
			}
		}

		return rows;
	}

	/**
	 * Column 0 and the interfaces column hold the row object itself, since the row classes'
	 * getValueAt return this there.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 0:
			case INTERFACES_INDEX:
				return BaseExpandableRow.class;
			case PACKETS_COLUMN_INDEX:
				return Long.class;
			case BYTES_COLUMN_INDEX:
				return Long.class;
		}
		return super.getColumnClass(columnIndex);
	}

	@Override
	public CellStyle getCellStyleAt(int row, int column) {
		switch (column) {
			case PACKETS_COLUMN_INDEX:
			case BYTES_COLUMN_INDEX:
				cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			default:
				cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
				break;
		}
		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn() {
		return true;
	}

	public void exportData(File file) throws IOException {
		// try-with-resources closes the writer even when writing fails, and the IOException still
		// reaches the caller.
		try (FileWriter out = new FileWriter(file)) {
			writeOutRoutersTableData(out);
		}
	}

	private void writeOutRoutersTableData(FileWriter out) throws IOException {
		String separator;

		// Header names are separated by commas, and the last one ends with the platform line
		// separator instead of a comma.
		for (int i = 0; i < getColumnCount(); i++) {
			separator = ","; //$NON-NLS-1$
			if (i == getColumnCount() - 1) {
				separator = System.getProperty("line.separator"); //$NON-NLS-1$
			}
			out.write(getColumnName(i) + separator);
		}

		if (configModel == null || statistics == null) {
			return;
		}

		// Unlike makeRows, this walks the statistics map, so it exports every route map that has
		// statistics, including ones with no applied interfaces, and leaves out maps without
		// statistics.
		for (Map.Entry<String, RouteMapStatistics> routeMapStatsEntry : statistics.entrySet()) {
			String mapTag = routeMapStatsEntry.getKey();
			out.write(mapTag);
			out.write(System.getProperty("line.separator"));
			Map<Integer, RouteMapEntryStatistic> entries = routeMapStatsEntry.getValue().getEntryStatistics();
			for (Map.Entry<Integer, RouteMapEntryStatistic> entry : entries.entrySet()) {
				RouteMapEntry routeMapEntry = configModel.getRouteMapEntry(mapTag, entry.getKey());
				List<String> appliedInterfaceNames = configModel.getRouteMapInstances(mapTag);
				Collections.sort(appliedInterfaceNames, Utils.getPrimaryCollator());

				StringBuffer appliedInterfaceNamesBuf = new StringBuffer();
				// The joined interface names are wrapped in double quotes so that their ", "
				// separators stay inside one CSV field.
				appliedInterfaceNamesBuf.append("\""); //$NON-NLS-1$
				for (int i = 0; i < appliedInterfaceNames.size(); i++) {
					appliedInterfaceNamesBuf.append(appliedInterfaceNames.get(i));
					if (i != appliedInterfaceNames.size() - 1) {
						appliedInterfaceNamesBuf.append(", "); //$NON-NLS-1$
					}
				}
				appliedInterfaceNamesBuf.append("\""); //$NON-NLS-1$

				if (routeMapEntry != null) {
					StringBuffer buf = new StringBuffer();
					buf.append(routeMapEntry.getSequence());
					buf.append(":");
					buf.append(routeMapEntry.isPermit() ? "permit" : "deny");
					buf.append(","); //$NON-NLS-1$
					buf.append(entry.getValue().getPackets());
					buf.append(","); //$NON-NLS-1$
					buf.append(entry.getValue().getBytes());
					buf.append(","); //$NON-NLS-1$
					buf.append(appliedInterfaceNamesBuf.toString());
					out.write(buf.toString());
					out.write(System.getProperty("line.separator")); //$NON-NLS-1$

					// Then come match command lines, or the implicit-match line when there are
					// none, and after them one line per set command, in the same order as the
					// tree's children.
					if (configModel.getRouteMapMatches(routeMapEntry).size() > 0) {
						for (RouteMapMatch match : configModel.getRouteMapMatches(routeMapEntry)) {
							out.write(PBRConfigureDialog.getMatchCommandDisplayString(match));
							out.write(System.getProperty("line.separator")); //$NON-NLS-1$
						}
					} else {
						out.write("match (implicit): all packets or routes"); //$NON-NLS-1$
						out.write(System.getProperty("line.separator"));
					}

					for (RouteMapSet set : configModel.getRouteMapSets(routeMapEntry)) {
						out.write(PBRConfigureDialog.getSetCommandDisplayString(set));
						out.write(System.getProperty("line.separator")); //$NON-NLS-1$
					}
				}
			}
		}
	}
}
