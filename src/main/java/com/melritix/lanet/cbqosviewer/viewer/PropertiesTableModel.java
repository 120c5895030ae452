/*
 * Feeds a read-only, three-column Swing table (property name, value, unit) that describes one
 * router-image statistics object at a time. The outer model holds the current stats object and a
 * show-all flag, and uses them as a key into a static map of small row strategies. Each strategy
 * fixes how many rows exist and what name, value and unit each row index yields. Every table call
 * is forwarded to the chosen strategy, and the stats object is passed along for the value column.
 * A null stats object or an unregistered class leaves no strategy, which shows as an empty table;
 * setStats and setShowAll both repeat the lookup, but only setShowAll fires a table change event.
 */
package com.melritix.lanet.cbqosviewer.viewer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStats;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseSwitchInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceSummaryStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.PortQosInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.StandardInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatementStats;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceActionStats;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActionStats;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSActionStats;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class PropertiesTableModel extends AbstractTableModel implements StyleTableModel {

	/**
	 * The column count is taken from this array's length, so getValueAt's cases 0 to 2 must stay
	 * in step with it. Index 1 is the value column and index 2 the unit column.
	 */
	private static String[] columnNames = { "Statistic Property", "Value", "Unit" };

	/**
	 * Unit strings shared by every strategy's getLabelAt. Rows whose value has no unit return null
	 * instead of one of these.
	 */
	private static String BYTES_LABEL = "Bytes";
	private static String PACKETS_LABEL = "Packets";
	private static String PERCENT_LABEL = "Percent";
	private static String BPS_LABEL = "Bits Per Second";

	/**
	 * Keyed by exact runtime class plus the show-all flag. The strategies hold no state, so one
	 * instance per key serves every PropertiesTableModel. Each registered class must be assignable
	 * to the type parameter of the strategy stored for it. The raw call in getValueAt goes through
	 * a bridge method that casts to that type, and it would throw ClassCastException otherwise.
	 */
	private static final Map<ModelIdentifier, TableModel> tableModelMap;

	static {
		tableModelMap = new HashMap<ModelIdentifier, TableModel>();
		// Most stats classes get a short strategy under false and a fuller one under true.
		tableModelMap.put(new ModelIdentifier(RouterStats.class, false), new RouterTableModel());
		tableModelMap.put(new ModelIdentifier(RouterStats.class, true), new RouterShowAllTableModel());
		tableModelMap.put(new ModelIdentifier(StandardInterfaceStats.class, false), new StandardInterfaceTableModel());
		tableModelMap.put(new ModelIdentifier(StandardInterfaceStats.class, true), new StandardInterfaceShowAllTableModel());
		tableModelMap.put(new ModelIdentifier(BaseSwitchInterfaceStats.class, false), new SwitchInterfaceTableModel());
		tableModelMap.put(new ModelIdentifier(BaseSwitchInterfaceStats.class, true), new SwitchInterfaceShowAllTableModel());
		// PortQosInterfaceStats reuses the switch interface strategies, so it shows the same rows
		// as BaseSwitchInterfaceStats.
		tableModelMap.put(new ModelIdentifier(PortQosInterfaceStats.class, false), new SwitchInterfaceTableModel());
		tableModelMap.put(new ModelIdentifier(PortQosInterfaceStats.class, true), new SwitchInterfaceShowAllTableModel());
		tableModelMap.put(new ModelIdentifier(ClassMapStats.class, false), new ClassMapTableModel());
		tableModelMap.put(new ModelIdentifier(ClassMapStats.class, true), new ClassMapShowAllTableModel());
		// MatchStatementStats, QueueingActionStats and TSActionStats register the same strategy
		// class under both flags, so toggling show-all leaves their rows unchanged.
		tableModelMap.put(new ModelIdentifier(MatchStatementStats.class, false), new MatchStatementTableModel());
		tableModelMap.put(new ModelIdentifier(MatchStatementStats.class, true), new MatchStatementTableModel());
    tableModelMap.put(new ModelIdentifier(QueueingActionStats.class, false), new QAITableModel());
		tableModelMap.put(new ModelIdentifier(QueueingActionStats.class, true), new QAITableModel());
		tableModelMap.put(new ModelIdentifier(PoliceActionStats.class, false), new PAITableModel());
		tableModelMap.put(new ModelIdentifier(PoliceActionStats.class, true), new PAIShowAllTableModel());
		tableModelMap.put(new ModelIdentifier(TSActionStats.class, false), new TSAITableModel());
		tableModelMap.put(new ModelIdentifier(TSActionStats.class, true), new TSAITableModel());
	}

	/**
	 * Object currently shown. Null means nothing is selected and gives zero rows.
	 */
	private RouterStatsObject stats;
	/**
	 * Kept so that setStats can repeat the lookup with the same flag that setShowAll last chose.
	 */
	private boolean showAll;
	/**
	 * Strategy for stats and showAll. It is null whenever stats is null or its class has no entry
	 * in tableModelMap, and every reader checks for that.
	 */
	private TableModel tableModel;

	private static final long serialVersionUID = -960855782548626340L;

    /**
     * One CellStyle is reused for all cells: getCellStyleAt changes its background and returns the
     * same instance. A caller therefore has to use the result before asking for the next cell.
     */
    private CellStyle cellStyle = new CellStyle();

    /**
     * Background for the unit column.
     */
    private final Color BACKGROUND1 = new Color(253, 253, 244);
    
    /**
     * Background for the name and value columns.
     */
    private final Color BACKGROUND2 = new Color(230, 230, 255);
    
	/**
	 * showAll starts true, so a new model lists the full row set until setShowAll(false) is
	 * called.
	 */
	public PropertiesTableModel(RouterStatsObject stats) {
		this.stats = stats;

		showAll = true;

		if (stats != null) {
			// A class missing from the map gives null here, and the table shows no rows rather
			// than failing.
			tableModel = tableModelMap.get(new ModelIdentifier(stats.getClass(), showAll));
		}
	}

	/**
	 * Called to indicate whether the table should display all values or only
     * the most important.
     * 
     * @param b
     *      if true then table will display all possible values, otherwise just
     *      the most important
     */
	public void setShowAll(boolean b) {
		// The lookup below follows the same rule as the constructor, so the strategy always
		// matches the current stats and flag.
		showAll = b;

		if (stats == null) {
			tableModel = null;
		} else {
			tableModel = tableModelMap.get(new ModelIdentifier(stats.getClass(), showAll));
		}

		// Fires a full data change so an attached JTable rereads the row count, which differs
		// between the two row sets; for RouterStats it is 6 rows against 8.
		fireTableDataChanged();
	}

	public int getRowCount() {
		// No strategy means an empty table rather than an exception.
		if (tableModel == null) {
			return 0;
		} else {
			return tableModel.getRowCount();
		}
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Columns 0 and 2 depend only on the row index, and column 1 reads from stats. For example, a
	 * RouterStats object in show-all mode gives "Total Memory", getMemoryPoolTotal() and "Bytes"
	 * at row 4.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (tableModel == null) {
			return null;
		}
		
		switch (columnIndex) {
		case 0:
			return tableModel.getNameAt(rowIndex);
		case 1:
			// tableModel is raw, so stats is passed as a RouterStatsObject and cast by the
			// strategy's bridge method. The map key makes that cast match the strategy's type.
			return tableModel.getValueAt(stats, rowIndex);
		case 2:
		    return tableModel.getLabelAt(rowIndex);
		default:
			return null;
		}
	}

	@Override
	public String getColumnName(int column) {
		// There is no range check, so a column outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every cell is read-only; the table only displays values.
		return false;
	}


    @Override
    public CellStyle getCellStyleAt(int row, int column) {
        // The name and value columns share one colour and the unit column gets the other. The row
        // index is ignored, so colours stay the same down each column.
        if (column == 0 || column == 1) {
            cellStyle.setBackground(BACKGROUND2);
        } else {
            cellStyle.setBackground(BACKGROUND1);
        }

        return cellStyle;
    }

    /**
     * Returning true tells the JIDE table to consult getCellStyleAt for every cell.
     */
    public boolean isCellStyleOn() {
        return true;
    }
	
	/**
	 * Repeats the lookup with the current showAll, but fires no event. A caller that is showing
	 * the table has to trigger a refresh itself, because the row count can change, for example
	 * from 8 rows for RouterStats to 9 for ClassMapStats in show-all mode.
	 */
	public void setStats(RouterStatsObject newStats) {
		stats = newStats;

		if (stats == null) {
			tableModel = null;
		} else {
			tableModel = tableModelMap.get(new ModelIdentifier(stats.getClass(), showAll));
		}
	}

	/**
	 * Interface used to generate the text content of each row.
	 */
	private interface TableModel<S extends RouterStatsObject> {
		/**
		 * The three per-row methods share one row index in the range 0 to getRowCount()-1. Every
		 * implementation here returns null outside that range, and getValueAt also returns null
		 * for a null stats object.
		 */
		public String getNameAt(int rowIndex);

		public MibViewerValue<?> getValueAt(S stats, int rowIndex);

		public String getLabelAt(int rowIndex);
		
		public int getRowCount();
	}

	/**
	 * Short router view of six rows: uptime, memory pool free and used, and three CPU averages.
	 */
	private static class RouterTableModel implements TableModel<RouterStats> {

		private RouterTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "System Uptime";
			case 1:
				return "Memory Pool Free";
			case 2:
				return "Memory Pool Used";
			case 3:
				return "CPU Total 5 Second";
			case 4:
				return "CPU Total 1 Minute";
			case 5:
				return "CPU Total 5 Minute";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(RouterStats stats, int rowIndex) {
			// The outer model sets a strategy only while stats is non-null, but this check keeps
			// direct calls from throwing.
			if (stats == null) {
				return null;
			}
		    
			switch (rowIndex) {
			case 0:
				return stats.getSysUptime();
			case 1:
				return stats.getMemoryPoolFree();
			case 2:
				return stats.getMemoryPoolUsed();
			case 3:
				return stats.getCPUTotal5sec();
			case 4:
				return stats.getCPUTotal1min();
			case 5:
				return stats.getCPUTotal5min();
			default:
				return null;
			}
		}

		public int getRowCount() {
			return 6;
		}

        /**
         * Row 0, uptime, has no case and falls to default, so it has no unit. The memory rows are
         * Bytes and the CPU rows Percent.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 1:
            case 2:
                return BYTES_LABEL;
            case 3:
            case 4:
            case 5:
                return PERCENT_LABEL;
            default:
                return null;
            }
        }
	}

	/**
	 * Full router view that inserts the pool name at row 1 and total memory at row 4. This shifts
	 * the shared rows, so "Memory Pool Free" is row 1 in the short view but row 2 here.
	 */
	private static class RouterShowAllTableModel implements TableModel<RouterStats> {

		//All
		private RouterShowAllTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "System Uptime";
			case 1:
				return "Memory Pool Name";
			case 2:
				return "Memory Pool Free";
			case 3:
				return "Memory Pool Used";
			case 4:
				return "Total Memory";
			case 5:
				return "CPU Total 5 Second";
			case 6:
				return "CPU Total 1 Minute";
			case 7:
				return "CPU Total 5 Minute";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(RouterStats stats, int rowIndex) {
			if (stats == null) {
				return null;
			}

			switch (rowIndex) {
			case 0:
				return stats.getSysUptime();
			case 1:
				return stats.getMemoryPoolName();
			case 2:
				return stats.getMemoryPoolFree();
			case 3:
				return stats.getMemoryPoolUsed();
			case 4:
				return stats.getMemoryPoolTotal();
			case 5:
				return stats.getCPUTotal5sec();
			case 6:
				return stats.getCPUTotal1min();
			case 7:
				return stats.getCPUTotal5min();
			default:
				return null;
			}
		}

		public int getRowCount() {
			return 8;
		}

        /**
         * Uptime and the pool name carry no unit.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
            case 1:
                return null;
            case 2:
            case 3:
            case 4:
                return BYTES_LABEL;
            case 5:
            case 6:
            case 7:
                return PERCENT_LABEL;
            default:
                return null;
            }
        }
		
	}

	/**
	 * Short interface view with bytes, unicast and non-unicast packets for each direction: inbound
	 * at rows 0 to 2 and outbound at rows 3 to 5.
	 */
	private static class StandardInterfaceTableModel implements TableModel<StandardInterfaceStats> {

		//In & Out Bytes
		private StandardInterfaceTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "In Bytes";
			case 1:
				return "In Unicast Packets";
			case 2:
				return "In NonUnicast Packets";
			case 3:
				return "Out Bytes";
			case 4:
				return "Out Unicast Packets";
			case 5:
				return "Out NonUnicast Packets";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(StandardInterfaceStats stats, int rowIndex) {

			if (stats == null) {
				return null;
			}

			switch (rowIndex) {
			case 0:
				return stats.getInBytes();
			case 1:
				return stats.getInUPkts();
			case 2:
				return stats.getInNUPkts();
			case 3:
				return stats.getOutBytes();
			case 4:
				return stats.getOutUPkts();
			case 5:
				return stats.getOutNUPkts();
			default:
				return null;
			}
		}

		public int getRowCount() {
			return 6;
		}

        /**
         * Labels repeat for each direction: the first row of each block is Bytes and the two
         * packet rows are Packets.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return BYTES_LABEL;
            case 1:
            case 2:
                return PACKETS_LABEL;
            case 3:
                return BYTES_LABEL;
            case 4:
            case 5:
                return PACKETS_LABEL;
            default:
                return null;
            }
        }
	}

	/**
	 * Full interface view of twelve rows in two blocks of six: inbound at rows 0 to 5 and outbound
	 * at rows 6 to 11.
	 */
	private static class StandardInterfaceShowAllTableModel implements TableModel<StandardInterfaceStats> {

		//All
		private StandardInterfaceShowAllTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "In Bytes";
			case 1:
				return "In Unicast Packets";
			case 2:
				return "In NonUnicast Packets";
			case 3:
				return "In Discards";
			case 4:
				return "In Errors";
			case 5:
				return "In Unknown Protocols";
			case 6:
				return "Out Bytes";
			case 7:
				return "Out Unicast Packets";
			case 8:
				return "Out NonUnicast Packets";
			case 9:
				return "Out Discards";
			case 10:
				return "Out Errors";
			case 11:
				return "Out Queue Length";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(StandardInterfaceStats stats, int rowIndex) {

			if (stats == null) {
				return null;
			}

			switch (rowIndex) {
			case 0:
				return stats.getInBytes();
			case 1:
				return stats.getInUPkts();
			case 2:
				return stats.getInNUPkts();
			case 3:
				return stats.getInDiscards();
			case 4:
				return stats.getInErrors();
			case 5:
				return stats.getInUnknownProtocol();
			case 6:
				return stats.getOutBytes();
			case 7:
				return stats.getOutUPkts();
			case 8:
				return stats.getOutNUPkts();
			case 9:
				return stats.getOutDiscards();
			case 10:
				// Unlike the other rows, out errors come from the object returned by
				// getSummaryStats() rather than from a getter on the interface stats.
				return stats.getSummaryStats().getOutErrors();
			case 11:
				return stats.getOutQueueLength();
			default:
				return null;
			}
		}

		public int getRowCount() {
			return 12;
		}

        /**
         * Only the two byte rows, 0 and 6, are Bytes. Every other row is labelled Packets,
         * including out queue length at row 11.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return BYTES_LABEL;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return PACKETS_LABEL;
            case 6:
                return BYTES_LABEL;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return PACKETS_LABEL;
            default:
                return null;
            }
        }
		
	}

	/**
	 * Same six rows and labels as the short standard interface view, typed for switch interfaces.
	 * It also serves PortQosInterfaceStats.
	 */
	private static class SwitchInterfaceTableModel implements TableModel<BaseSwitchInterfaceStats> {

		//In & Out Bytes
		private SwitchInterfaceTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "In Bytes";
			case 1:
				return "In Unicast Packets";
			case 2:
				return "In NonUnicast Packets";
			case 3:
				return "Out Bytes";
			case 4:
				return "Out Unicast Packets";
			case 5:
				return "Out NonUnicast Packets";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(BaseSwitchInterfaceStats stats, int rowIndex) {
			if (stats == null) {
				return null;
			}

			switch (rowIndex) {
			case 0:
				return stats.getInBytes();
			case 1:
				return stats.getInUPkts();
			case 2:
				return stats.getInNUPkts();
			case 3:
				return stats.getOutBytes();
			case 4:
				return stats.getOutUPkts();
			case 5:
				return stats.getOutNUPkts();
			default:
				return null;
			}
		}

		public int getRowCount() {
			return 6;
		}

        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return BYTES_LABEL;
            case 1:
            case 2:
                return PACKETS_LABEL;
            case 3:
                return BYTES_LABEL;
            case 4:
            case 5:
                return PACKETS_LABEL;
            default:
                return null;
            }
        }
	}

	/**
	 * Full switch view of nineteen rows, inbound at 0 to 10 and outbound at 11 to 18. It mixes
	 * getters on the interface stats with figures from its InterfaceSummaryStats.
	 */
	private static class SwitchInterfaceShowAllTableModel implements TableModel<BaseSwitchInterfaceStats> {

		//All
		private SwitchInterfaceShowAllTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "In Bytes";
			case 1:
				return "In Bandwidth";
			case 2:
				return "In Unicast Packets";
			case 3:
				return "In NonUnicast Packets";
			case 4:
				return "In Discards";
			case 5:
				return "In Errors";
			case 6:
				return "In Unknown Protocols";
			case 7:
				return "In Queue Drops";
			case 8:
				return "In Runts";
			case 9:
				return "In Giants";
			case 10:
				return "In CRC Errors";
			case 11:
				return "Out Bytes";
			case 12:
				return "Out Bandwidth";
			case 13:
				return "Out Unicast Packets";
			case 14:
				return "Out NonUnicast Packets";
			case 15:
				return "Out Discards";
			case 16:
				return "Out Errors";
			case 17:
				return "Out Queue Length";
			case 18:
				return "Out Queue Drops";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(BaseSwitchInterfaceStats stats, int rowIndex) {

			if (stats == null) {
				return null;
			}

			// Fetched once before the switch, so every call asks for the summary object, even for
			// rows that never use it.
			InterfaceSummaryStats summaryStats = stats.getSummaryStats();

			switch (rowIndex) {
			case 0:
				return stats.getInBytes();
			case 1:
				return summaryStats.getInputRate();
			case 2:
				return stats.getInUPkts();
			case 3:
				return stats.getInNUPkts();
			case 4:
				return stats.getInDiscards();
			case 5:
				return stats.getInErrors();
			case 6:
				return stats.getInUnknownProtocol();
			case 7:
				return summaryStats.getInputDrops();
			case 8:
				return summaryStats.getInputRunts();
			case 9:
				return summaryStats.getInputGiants();
			case 10:
				return summaryStats.getInputCRC();
			case 11:
				return stats.getOutBytes();
			case 12:
				return summaryStats.getOutputRate();
			case 13:
				return stats.getOutUPkts();
			case 14:
				return stats.getOutNUPkts();
			case 15:
				return stats.getOutDiscards();
			case 16:
				return summaryStats.getOutErrors();
			case 17:
				return stats.getOutQueueLength();
			case 18:
				return summaryStats.getOutputDrops();
			default:
				return null;
			}
		}

		public int getRowCount() {
			return 19;
		}

        /**
         * The rate rows, 1 and 12, are Bits Per Second, and the byte rows 0 and 11 are Bytes. All
         * remaining rows are Packets.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return BYTES_LABEL;
            case 1:
                return BPS_LABEL;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return PACKETS_LABEL;
            case 11:
                return BYTES_LABEL;
            case 12:
                return BPS_LABEL;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return PACKETS_LABEL;
            default:
                return null;
            }
        }
	}

	/**
	 * Short class map view: pre-policy packets and bit rate, post-policy bit rate, and dropped
	 * packets and bit rate.
	 */
	private static class ClassMapTableModel implements TableModel<ClassMapStats> {

		private ClassMapTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "Pre Policy Packets";
			case 1:
				return "Pre Policy BitRate";
			case 2:
				return "Post Policy BitRate";
			case 3:
				return "Dropped Packets";
			case 4:
				return "Drop BitRate";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(ClassMapStats stats, int rowIndex) {

			if (stats == null) {
				return null;
			}

			switch (rowIndex) {
			case 0:
				return stats.getPrePolicyPkts();
			case 1:
				return stats.getPrePolicyBitRate();
			case 2:
				return stats.getPostPolicyBitRate();
			case 3:
				return stats.getDroppedPkts();
			case 4:
				return stats.getDroppedBitRate();
			default:
				return null;
			}
		}

		public int getRowCount() {
			return 5;
		}

        /**
         * Packet counters are Packets and every rate row is Bits Per Second.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return PACKETS_LABEL;
            case 1:
            case 2:
                return BPS_LABEL;
            case 3:
                return PACKETS_LABEL;
            case 4:
                return BPS_LABEL;
            default:
                return null;
            }
        }
		
	}

	/**
	 * Full class map view of nine rows. It adds pre-policy, post-policy and dropped byte counts
	 * and no-buffer drops to the short view's figures, so shared rows move, for example Dropped
	 * Packets from row 3 to row 6.
	 */
	private static class ClassMapShowAllTableModel implements TableModel<ClassMapStats> {

		//ALL
		private ClassMapShowAllTableModel() {
		}

		public String getNameAt(int rowIndex) {
			switch (rowIndex) {
			case 0:
				return "Pre Policy Bytes";
			case 1:
				return "Pre Policy Packets";
			case 2:
				return "Pre Policy BitRate";
			case 3:
				return "Post Policy Bytes";
			case 4:
				return "Post Policy BitRate";
			case 5:
				return "Dropped Bytes";
			case 6:
				return "Dropped Packets";
			case 7:
				return "Drop BitRate";
			case 8:
				return "No Buffer Dropped Packets";
			default:
				return null;
			}
		}

		public MibViewerValue<?> getValueAt(ClassMapStats stats, int rowIndex) {

			if (stats == null) {
				return null;
			}

			switch (rowIndex) {
			case 0:
				return stats.getPrePolicyBytes();
			case 1:
				return stats.getPrePolicyPkts();
			case 2:
				return stats.getPrePolicyBitRate();
			case 3:
				return stats.getPostPolicyBytes();
			case 4:
				return stats.getPostPolicyBitRate();
			case 5:
				return stats.getDroppedBytes();
			case 6:
				return stats.getDroppedPkts();
			case 7:
				return stats.getDroppedBitRate();
			case 8:
				return stats.getNoBufferDropPkts();
			default:
				return null;
			}

		}

		public int getRowCount() {
			return 9;
		}

        /**
         * Each row's unit follows its counter kind: byte rows 0, 3 and 5, packet rows 1, 6 and 8,
         * and rate rows 2, 4 and 7.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return BYTES_LABEL;
            case 1:
                return PACKETS_LABEL;
            case 2:
                return BPS_LABEL;
            case 3:
                return BYTES_LABEL;
            case 4:
                return BPS_LABEL;
            case 5:
                return BYTES_LABEL;
            case 6:
                return PACKETS_LABEL;
            case 7:
                return BPS_LABEL;
            case 8:
                return PACKETS_LABEL;
            default:
                return null;
            }
        }
		
	}

    /**
     * Two rows, pre-policy packets and bit rate. One class serves both show-all settings.
     */
    private static class MatchStatementTableModel implements TableModel<MatchStatementStats> {

        public String getNameAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return "Pre Policy Packets";
            case 1:
                return "Pre Policy BitRate";
            default:
                return null;
            }
        }

        public MibViewerValue<?> getValueAt(MatchStatementStats stats, int rowIndex) {
            if (stats == null) {
                return null;
            }

            switch (rowIndex) {
            case 0:
                return stats.getPrePolicyPkts();
            case 1:
                return stats.getPrePolicyBitRate();
            default:
                return null;
            }
        }

        public int getRowCount() {
            return 2;
        }

        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return PACKETS_LABEL;
            case 1:
                return BPS_LABEL;
            default:
                return null;
            }
        }
    }

	/**
	 * Four rows: current and maximum queue depth, and discarded bytes and packets. One class
	 * serves both show-all settings.
	 */
	private static class QAITableModel implements TableModel<QueueingActionStats> {
	    public String getNameAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return "Current Queue Depth";
            case 1:
                return "Max Queue Depth";
            case 2:
                return "Discard Bytes";
            case 3:
                return "Discard Packets";
            default:
                return null;
            }
        }

        public MibViewerValue<?> getValueAt(QueueingActionStats stats, int rowIndex) {
            if (stats == null)
                return null;
            
            switch (rowIndex) {
            case 0:
                return stats.getCurrentQDepth();
            case 1:
                return stats.getMaxQDepth();
            case 2:
                return stats.getDiscardByte();
            case 3:
                return stats.getDiscardPkt();
            default:
                return null;
            }
        }

        public int getRowCount() {
            return 4;
        }

        /**
         * Both queue depth rows are labelled Packets, the same as the discarded packet count.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
            case 1:   
                return PACKETS_LABEL;
            case 2:
                return BYTES_LABEL;
            case 3:
                return PACKETS_LABEL;
            default:
                return null;
            }
        }
	}

	/**
	 * Short police action view with packets and bit rate for conformed, exceeded and violated
	 * traffic, in pairs.
	 */
	private static class PAITableModel implements TableModel<PoliceActionStats> {
	    public String getNameAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return "Conformed Packets";
            case 1:
                return "Conformed BitRate";
            case 2:
                return "Exceed Packets";
            case 3:
                return "Exceed BitRate";
            case 4:
                return "Violate Packets";
            case 5:
                return "Violate BitRate";
            default:
                return null;
            }
        }

        public MibViewerValue<?> getValueAt(PoliceActionStats stats, int rowIndex) {
            if (stats == null)
                return null;
            
            switch (rowIndex) {
            case 0:
                return stats.getConformedPkt();
            case 1:
                return stats.getConformedBitRate();
            case 2:
                return stats.getExceededPkt();
            case 3:
                return stats.getExceededBitRate();
            case 4:
                return stats.getViolatedPkt();
            case 5:
                return stats.getViolatedBitRate();
            default:
                return null;
            }
        }

        public int getRowCount() {
            return 6;
        }

        /**
         * Rows come in pairs, so even indices are Packets and odd indices Bits Per Second. For
         * example, row 3 is Exceed BitRate.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
            case 2:
            case 4:
                return PACKETS_LABEL;
            case 1:
            case 3:
            case 5:
                return BPS_LABEL;
            default:
                return null;
            }
        }
	}

	/**
	 * Full police action view with packets, bytes and bit rate for each of conformed, exceeded and
	 * violated traffic.
	 */
	private static class PAIShowAllTableModel implements TableModel<PoliceActionStats> {
	    public String getNameAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return "Conformed Packets";
            case 1:
                return "Conformed Bytes";
            case 2:
                return "Conformed BitRate";
            case 3:
                return "Exceed Packets";
            case 4:
                return "Exceed Bytes";
            case 5:
                return "Exceed BitRate";
            case 6:
                return "Violate Packets";
            case 7:
                return "Violate Bytes";
            case 8:
                return "Violate BitRate";
            default:
                return null;
            }
        }

        public MibViewerValue<?> getValueAt(PoliceActionStats stats, int rowIndex) {
            if (stats == null)
                return null;

            switch (rowIndex) {
            case 0:
                return stats.getConformedPkt();
            case 1:
                return stats.getConformedByte();
            case 2:
                return stats.getConformedBitRate();
            case 3:
                return stats.getExceededPkt();
            case 4:
                return stats.getExceededByte();
            case 5:
                return stats.getExceededBitRate();
            case 6:
                return stats.getViolatedPkt();
            case 7:
                return stats.getViolatedByte();
            case 8:
                return stats.getViolatedBitRate();
            default:
                return null;
            }
        }

        public int getRowCount() {
            return 9;
        }

        /**
         * Rows come in triplets, so row % 3 picks the unit: 0 is Packets, 1 is Bytes and 2 is Bits
         * Per Second. For example, row 7 gives 7 % 3 = 1, which is Violate Bytes, labelled Bytes.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
            case 3:
            case 6:
                return PACKETS_LABEL;
            case 1:
            case 4:
            case 7:
                return BYTES_LABEL;
            case 2:
            case 5:
            case 8:
                return BPS_LABEL;
            default:
                return null;
            }
        }
    }

    /**
     * Six rows for TSActionStats, used for both show-all settings: delayed and dropped bytes and
     * packets, the shaping active value and the current queue size.
     */
    private static class TSAITableModel implements TableModel<TSActionStats> {

        public String getNameAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
                return "Delayed Bytes";
            case 1:
                return "Delayed Packets";
            case 2:
                return "Dropped Bytes";
            case 3:
                return "Dropped Packets";
            case 4:
                return "Shaping Active";
            case 5:
                return "Current Queue Size";
            default:
                return null;
            }
        }

        public MibViewerValue<?> getValueAt(TSActionStats stats, int rowIndex) {
            if (stats == null)
                return null;
            
            switch (rowIndex) {
            case 0:
                return stats.getDelayedByte();
            case 1:
                return stats.getDelayedPkt();
            case 2:
                return stats.getDropByte();
            case 3:
                return stats.getDropPkt();
            case 4:
                return stats.getActive();
            case 5:
                return stats.getCurrentQSize();
            default:
                return null;
            }
        }

        public int getRowCount() {
            return 6;
        }

        /**
         * Row 4, Shaping Active, has no unit, so its explicit case and the default both return
         * null.
         */
        public String getLabelAt(int rowIndex) {
            switch (rowIndex) {
            case 0:
            case 2:
                return BYTES_LABEL;
            case 1:
            case 3:                
            case 5:
                return PACKETS_LABEL;
            case 4:
                return null;
            default:
                return null;
            }
        }
    }

    /**
     * Key for tableModelMap that pairs a stats class with the show-all flag, so one class can map
     * to two strategies.
     */
    private static class ModelIdentifier {

        private final Class<?> classType;
        private final boolean showAll;

        /**
         * classType must be non-null because equals and hashCode dereference it. The callers here
         * pass getClass(), which never returns null.
         */
        public ModelIdentifier(Class<?> classType, boolean showAll) {
            this.classType = classType;
            this.showAll = showAll;
        }

        @Override
        public boolean equals(Object obj) {
            // A null or foreign argument fails instanceof and compares unequal.
            if (!(obj instanceof ModelIdentifier)) {
                return false;
            }

            ModelIdentifier o = (ModelIdentifier) obj;

            // Classes are compared with equals, so only the exact registered class matches. A
            // subclass of a registered class finds no entry and gets an empty table.
            return o.classType.equals(this.classType)
                    && o.showAll == this.showAll;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since equal keys share both class and flag. The flag only
            // flips the lowest bit: if the class hashes to 0x40, false gives 0x40 and true gives
            // 0x41.
            return classType.hashCode() ^ (showAll ? 1 : 0);
        }
    }
}
