/*
 * Fills a read-only, three-column Swing table (property name, value, unit) that describes one
 * selected configuration object from a router image. A static map chooses one row-definition
 * strategy per pair of the object's exact runtime class and a show-all flag. Every table call goes
 * through the chosen strategy: column 0 asks it for the row name, column 1 for the row value read
 * from the current object, and column 2 for the unit label. The constructor and `setObject` store
 * the object and choose the strategy, `setShowAll` chooses again and notifies listeners, and a
 * class with no entry gives an empty table.
 */
package com.melritix.lanet.cbqosviewer.viewer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMap;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseSwitchInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseSwitchInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceSummaryStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.PortQoSInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.PortQosInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.StandardInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.StandardInterfaceInfo;
import com.melritix.lanet.cbqosviewer.routerimage.inter.StandardInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.SwitchInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.SwitchInterfaceInfo;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatement;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatementInstance;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceAction;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceActionInfo;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingAction;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActionInfo;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetAction;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetActionInfo;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSAction;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSActionInfo;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSActionInstance;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.SetActionType;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Each cell's contents come from the strategy held in `tableModel`. The JIDE `StyleTableModel`
 * side supplies a background colour per column.
 */
public class ConfigurationTableModel extends AbstractTableModel implements StyleTableModel
{

  /**
   * Header texts. Their count fixes `getColumnCount`, and their order must match the column switch
   * in `getValueAt`: name, value, unit.
   */
  private String[] columnNames = { "Configuration Property", "Value", "Unit"
  };
  // labels
  private static String BITS_LABEL = "Bits";
  private static String BYTES_LABEL = "Bytes";

  /**
   * Unit texts shown in column 2 by the strategies' `getLabelAt`. Some rows use inline literals
   * such as "Octets" or "Queues" instead.
   */
  private static String PACKETS_LABEL = "Packets";
  private static String PERCENT_LABEL = "Percent";
  private static String BPS_LABEL = "Bits Per Second";
  private static String MS_LABEL = "ms";

  /**
   * Shared by all instances and filled once in the static block. The strategies hold no fields, so
   * one instance of each can serve every table. Lookup uses the exact class from `getClass()`, so
   * an object whose class is not listed here gets no strategy.
   */
  private static final Map<ModelIdentifier, TableModel> tableModelMap = new HashMap<>();
  static {
    // A router shows one row (system name) in the short view and five rows in the show-all view.
    tableModelMap.put(new ModelIdentifier(Router.class, false), new RouterTableModel());
    tableModelMap.put(new ModelIdentifier(Router.class, true), new RouterShowAllTableModel());

    tableModelMap.put(new ModelIdentifier(StandardInterface.class, false), new StandardInterfaceTableModel());
    tableModelMap.put(new ModelIdentifier(StandardInterface.class, true), new InterfaceShowAllTableModel());

    tableModelMap.put(new ModelIdentifier(SwitchInterface.class, false), new SwitchInterfaceTableModel());
    tableModelMap.put(new ModelIdentifier(SwitchInterface.class, true), new SwitchInterfaceShowAllTableModel());

    tableModelMap.put(new ModelIdentifier(PortQoSInterface.class, false), new PortQosInterfaceTableModel());
    // With show-all on, a port QoS interface uses the same 14-row strategy as a switch interface.
    // That strategy reads the object through `BaseSwitchInterface<?>`, whereas the short view has
    // its own 4-row strategy.
    tableModelMap.put(new ModelIdentifier(PortQoSInterface.class, true), new SwitchInterfaceShowAllTableModel());

    // From here on, each class maps both flag values to the same strategy object, so toggling
    // show-all leaves these tables unchanged.
    tableModelMap.put(new ModelIdentifier(ClassMapInstance.class, false), new ClassMapTableModel());
    tableModelMap.put(new ModelIdentifier(ClassMapInstance.class, true), new ClassMapTableModel());

    tableModelMap.put(new ModelIdentifier(MatchStatementInstance.class, false), new MatchStatementTableModel());
    tableModelMap.put(new ModelIdentifier(MatchStatementInstance.class, true), new MatchStatementTableModel());

    tableModelMap.put(new ModelIdentifier(QueueingActionInstance.class, false), new QAITableModel());
    tableModelMap.put(new ModelIdentifier(QueueingActionInstance.class, true), new QAITableModel());

    tableModelMap.put(new ModelIdentifier(PoliceActionInstance.class, false), new PAITableModel());
    tableModelMap.put(new ModelIdentifier(PoliceActionInstance.class, true), new PAITableModel());

    tableModelMap.put(new ModelIdentifier(TSActionInstance.class, false), new TSAITableModel());
    tableModelMap.put(new ModelIdentifier(TSActionInstance.class, true), new TSAITableModel());

    tableModelMap.put(new ModelIdentifier(SetActionInstance.class, false), new SAITableModel());
    tableModelMap.put(new ModelIdentifier(SetActionInstance.class, true), new SAITableModel());

  }

  /**
   * Second half of the lookup key. It starts as true in the constructor and changes only through
   * `setShowAll`.
   */
  private boolean showAll;

  /**
   * The object whose values fill column 1. It is passed to the strategy on every `getValueAt`
   * call, and it may be null.
   */
  private Object routerObject;

  /**
   * Strategy for the current object and flag. It is null when the object is null or its class has
   * no map entry, and every table method then reports no rows and null cells.
   */
  private TableModel tableModel;

  private static final long serialVersionUID = -960855782548626340L;// Generated
                                                                   // serial
                                                                   // version
                                                                   // UID

  private CellStyle cellStyle = new CellStyle();

  /**
   * Column 2 (unit) uses this colour, while columns 0 and 1 use BACKGROUND2; see `getCellStyleAt`.
   */
  private final Color BACKGROUND1 = new Color(253, 253, 244); // Light Yellow
  private final Color BACKGROUND2 = new Color(230, 230, 255); // Light Blue

  /**
   * Starts in the show-all view. A null argument leaves `tableModel` null, so the table shows no
   * rows until `setObject` gives it an object.
   */
  public ConfigurationTableModel(Object configObject)
  {
    super();
    this.routerObject = configObject;
    showAll = true;
    if (routerObject != null)
    {
      // Example: a `StandardInterface` with showAll true finds `InterfaceShowAllTableModel` (11
      // rows). A subclass of `StandardInterface` would not match this exact-class key, and the
      // lookup would give null.
      tableModel = tableModelMap.get(new ModelIdentifier(routerObject.getClass(), showAll));
    }
  }

  /**
   * Chooses the strategy again for the same object with the new flag. The row count can change,
   * for example from 1 to 5 for a router.
   */
  public void setShowAll(boolean showAll)
  {
    this.showAll = showAll;
    if (routerObject == null) {
      tableModel = null;
    } else {
      tableModel = tableModelMap.get(new ModelIdentifier(routerObject.getClass(), showAll));
    }
    // A full data-changed event is needed because both the row count and every cell may differ
    // after the strategy is swapped.
    this.fireTableDataChanged();
  }

  /**
   * Row count comes entirely from the strategy's fixed count; 0 when no strategy is set.
   */
  @Override
  public int getRowCount()
  {
    if (tableModel == null) {
      return 0;
    }
    return tableModel.getRowCount();
  }

  @Override
  public int getColumnCount()
  {
    return columnNames.length;
  }

  /**
   * Each strategy answers by row index alone, so rows outside 0..count-1 reach each switch's
   * default case and give null. Column indexes other than 0 to 2 also give null.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (tableModel == null) {
      return null;
    }
    switch(columnIndex) {
    case 0:
      return tableModel.getNameAt(rowIndex);
    case 1:
      // Only the value column needs the object; names and unit labels are fixed per row index.
      return tableModel.getValueAt(routerObject, rowIndex);
    case 2:
      return tableModel.getLabelAt(rowIndex);
    default:
      return null;
    }
  }

  /**
   * Indexes the header array directly, so a column outside 0 to 2 throws
   * `ArrayIndexOutOfBoundsException`.
   */
  public String getColumnName(int column)
  {
    return columnNames[column];
  } // end getColumnName

  /**
   * Every cell is read-only; the table only displays values.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    return false;
  } // end isCellEditable

  /**
   * Colour depends only on the column, never on the row or the value.
   */
  @Override
  public CellStyle getCellStyleAt(int row, int column)
  {
    if ((column == 0) || (column == 1)) {
      cellStyle.setBackground(BACKGROUND2);
    }
    else
    {
      cellStyle.setBackground(BACKGROUND1);
    }
    // One `CellStyle` object is reused and overwritten on each call. A returned style reflects
    // only the most recent call, so a caller must read it before asking for another cell.
    return cellStyle;
  }

  /**
   * Always true, so the grid applies `getCellStyleAt` to every cell.
   */
  @Override
  public boolean isCellStyleOn()
  {
    return true;
  }

  /**
   * Stores the new object and looks up its strategy with the current flag. Unlike `setShowAll`, it
   * fires no table event, so any refresh of the view after this call depends on the caller.
   */
  public void setObject(Object object)
  {
    this.routerObject = object;
    if (routerObject == null) {
      tableModel = null;
    } else {
      tableModel = tableModelMap.get(new ModelIdentifier(routerObject.getClass(), showAll));
    }
  }

  /**
   * Map key pairing a runtime class with the show-all flag. Since it overrides `equals` and
   * `hashCode`, a key built fresh on each lookup finds the entry put in by the static block.
   */
  private static class ModelIdentifier {
    private final Class<?> classType;
    private final boolean showAll;

    public ModelIdentifier(Class<?> classType, boolean showAll) {
      this.classType = classType;
      this.showAll = showAll;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof ModelIdentifier)) return false;
      ModelIdentifier o = (ModelIdentifier) obj;
      // Classes are compared with `Class.equals`, so two keys match only for the identical class
      // and the same flag; neither superclasses nor subclasses match.
      return o.classType.equals(classType) && o.showAll == showAll;
    }

    @Override
    public int hashCode()
    {
      // The flag flips only the lowest bit of the class hash. Example: a class hash of 1000 gives
      // 1000 for false and 1001 for true, so the two entries per class differ.
      return classType.hashCode() ^ (showAll ? 1 : 0);
    }
  }

  /**
   * Row-definition strategy. For a given row index, name, value and label describe the same
   * property, and `getRowCount` bounds the valid indexes.
   */
  private static interface TableModel {
    public String getNameAt(int rowIndex);
    /**
     * Takes the object untyped. Each implementation casts it to the class it is registered for in
     * the map, so registering a strategy under an incompatible class would throw
     * `ClassCastException` here.
     */
    public MibViewerValue<?> getValueAt(Object o, int rowIndex);
    public String getLabelAt(int rowIndex);
    public int getRowCount();
  }

  /**
   * Router properties for the show-all view; none of its rows has a unit.
   */
  private static class RouterShowAllTableModel implements TableModel {
    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
        case 0: return "System Name";
        case 1: return "System Description";
        case 2: return "System Uptime";
        case 3: return "System IOS Version";
        case 4: return "System Model";
        default: return null;
      }
    }
    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      Router router = (Router) object;
      switch(rowIndex) {
      case 0: return router.getSysName();
      case 1: return router.getSysDescr();
      // Uptime is read from the router's stats object rather than from the router itself.
      case 2: return router.getStats().getSysUptime();
      case 3: return router.getIosVersion();
      case 4: return router.getRouterModel();
      default: return null;
      }
    }
    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }
    @Override
    public int getRowCount()
    {
      return 5;
    }
  }
  /**
   * Short router view: only the system name row.
   */
  private static class RouterTableModel implements TableModel {
    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "System Name";
      default: return null;
      }
    }
    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      Router router = (Router) object;
      switch(rowIndex) {
      case 0: return router.getSysName();
      default: return null;
      }
    }
    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }
    @Override
    public int getRowCount()
    {
      return 1;
    }
  }
  /**
   * Interface details for a `StandardInterface` in the show-all view. Values come from three
   * sources: the config object's info (name, type, MTU, speed, address), the stats' summary
   * (operational and administrative status), and the stats themselves (last status change).
   */
  private static class InterfaceShowAllTableModel implements TableModel{
    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "ifIndex";
      case 1: return "Name";
      case 2: return "Description";
      case 3: return "Operation Status";
      case 4: return "Interface Type";
      case 5: return "Connector Present";
      case 6: return "Maximum Transmission Unit";
      case 7: return "Interface Speed";
      case 8: return "Physical Address";
      case 9: return "Administrative Status";
      case 10: return "Last Status Change Time";
      default: return null;
      }
    }
    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      StandardInterface inter = (StandardInterface) object;
      // These three lookups run before the switch on every call, whatever the row, so all of them
      // must succeed even when the requested row needs only one.
      StandardInterfaceInfo info = inter.getConfigObject().getInfo();
      StandardInterfaceStats stats = inter.getStats();
      InterfaceSummaryStats summary = stats.getSummaryStats();
      switch(rowIndex) {
      // The ifIndex is wrapped in a new `MibViewerValue` because every value in column 1 must be a
      // `MibViewerValue`.
      case 0: return new MibViewerValue<>(inter.getIfIndex().getValue());
      case 1: return info.getName();
      case 2: return info.getDescription();
      case 3: return summary.getOperStatus();
      case 4: return info.getIfType();
      case 5: return info.getIfConnectorPresent();
      case 6: return info.getMtu();
      case 7: return info.getSpeed();
      case 8: return info.getPhysicalAddress();
      case 9: return summary.getAdministrativeStatus();
      case 10: return stats.getLastStatusChangeTime();
      default: return null;
      }
    }
    @Override
    public String getLabelAt(int rowIndex)
    {
      switch(rowIndex) {
      // Only MTU (row 6) and speed (row 7) have units. Rows 8 to 10 fall into the default case and
      // also give null.
      case 0: case 1: case 2: case 3: case 4: case 5: return null;
      case 6: return "Octets";
      case 7: return BPS_LABEL;
      default: return null;
      }
    }
    @Override
    public int getRowCount()
    {
      return 11;
    }
  }

  /**
   * Short interface view: four status and address rows that the show-all view also holds, at
   * different indexes. The fetch steps are the same as in the show-all strategy.
   */
  private static class StandardInterfaceTableModel implements TableModel {
    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Operation Status";
      case 1: return "Physical Address";
      case 2: return "Administrative Status";
      case 3: return "Last Status Change Time";
      default: return null;
      }
   }
    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      StandardInterface inter = (StandardInterface) object;
      StandardInterfaceInfo info = inter.getConfigObject().getInfo();
      StandardInterfaceStats stats = inter.getStats();
      InterfaceSummaryStats summary = stats.getSummaryStats();
      switch(rowIndex) {
      case 0: return summary.getOperStatus();
      case 1: return info.getPhysicalAddress();
      case 2: return summary.getAdministrativeStatus();
      case 3: return stats.getLastStatusChangeTime();
      default: return null;
      }
    }
    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }
    @Override
    public int getRowCount()
    {
      return 4;
    }
  }
  /**
   * Same four rows as the standard short view, but read through a `SwitchInterface`'s switch info
   * and `BaseSwitchInterfaceStats`.
   */
  private static class SwitchInterfaceTableModel implements TableModel {
    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Operation Status";
      case 1: return "Physical Address";
      case 2: return "Administrative Status";
      case 3: return "Last Status Change Time";
      default: return null;
      }
   }
    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      SwitchInterface inter = (SwitchInterface) object;
      SwitchInterfaceInfo info = inter.getConfigObject().getInfo();
      BaseSwitchInterfaceStats stats = inter.getStats();
      InterfaceSummaryStats summary = stats.getSummaryStats();
      switch(rowIndex) {
      case 0: return summary.getOperStatus();
      case 1: return info.getPhysicalAddress();
      case 2: return summary.getAdministrativeStatus();
      case 3: return stats.getLastStatusChangeTime();
      default: return null;
      }
    }
    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }
    @Override
    public int getRowCount()
    {
      return 4;
    }
  }
  /**
   * Same four rows again, read through a `PortQoSInterface`, whose config info is also a
   * `SwitchInterfaceInfo` and whose stats are `PortQosInterfaceStats`.
   */
  private static class PortQosInterfaceTableModel implements TableModel {
    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Operation Status";
      case 1: return "Physical Address";
      case 2: return "Administrative Status";
      case 3: return "Last Status Change Time";
      default: return null;
      }
   }
    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      PortQoSInterface inter = (PortQoSInterface) object;
      SwitchInterfaceInfo info = inter.getConfigObject().getInfo();
      PortQosInterfaceStats stats = inter.getStats();
      InterfaceSummaryStats summary = stats.getSummaryStats();
      switch(rowIndex) {
      case 0: return summary.getOperStatus();
      case 1: return info.getPhysicalAddress();
      case 2: return summary.getAdministrativeStatus();
      case 3: return stats.getLastStatusChangeTime();
      default: return null;
      }
    }
    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }
    @Override
    public int getRowCount()
    {
      return 4;
    }
  }
  /**
   * The eleven rows of the standard show-all view in the same order, plus duplex, trust and
   * transmit queue type from the switch info. It serves both `SwitchInterface` and
   * `PortQoSInterface` in the show-all view.
   */
  private static class SwitchInterfaceShowAllTableModel implements TableModel {
    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "ifIndex";
      case 1: return "Name";
      case 2: return "Description";
      case 3: return "Operation Status";
      case 4: return "Interface Type";
      case 5: return "Connector Present";
      case 6: return "Maximum Transmission Unit";
      case 7: return "Interface Speed";
      case 8: return "Physical Address";
      case 9: return "Administrative Status";
      case 10: return "Last Status Change Time";
      case 11: return "Duplex";
      case 12: return "Trust";
      case 13: return "Queue Type";
      default: return null;
      }
    }
    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      // Cast to the generic base type so that one strategy can read each class registered with it.
      BaseSwitchInterface<?> inter = (BaseSwitchInterface<?>) object;
      SwitchInterfaceInfo info = inter.getConfigObject().getInfo();
      // The result of `getStats()` is cast to `BaseSwitchInterfaceStats` to reach the summary and
      // status-change values.
      BaseSwitchInterfaceStats stats = (BaseSwitchInterfaceStats) inter.getStats();
      InterfaceSummaryStats summary = stats.getSummaryStats();
      switch(rowIndex) {
      case 0: return new MibViewerValue<>(inter.getIfIndex().getValue());
      case 1: return info.getName();
      case 2: return info.getDescription();
      case 3: return summary.getOperStatus();
      case 4: return info.getIfType();
      case 5: return info.getIfConnectorPresent();
      case 6: return info.getMtu();
      case 7: return info.getSpeed();
      case 8: return info.getPhysicalAddress();
      case 9: return summary.getAdministrativeStatus();
      case 10: return stats.getLastStatusChangeTime();
      case 11: return info.getDuplex();
      case 12: return info.getTrust();
      case 13: return info.getTxQueueType();
      default: return null;
      }
    }
    @Override
    public String getLabelAt(int rowIndex)
    {
      // Same unit layout as the standard show-all view: only MTU and speed have units, and the
      // three switch-only rows have none.
      switch(rowIndex) {
      case 0: case 1: case 2: case 3: case 4: case 5: return null;
      case 6: return "Octets";
      case 7: return BPS_LABEL;
      default: return null;
      }
    }
    @Override
    public int getRowCount()
    {
      return 14;
    }
  }
  /**
   * Class-map properties; it is used for both flag values.
   */
  private static class ClassMapTableModel implements TableModel {

    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Name";
      case 1: return "Description";
      case 2: return "Match Info";
      default: return null;
      }
   }

    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      ClassMapInstance cmi = (ClassMapInstance) object;
      ClassMap cm = cmi.getConfigObject();
      // When the instance has no config object, every row's value is null while the names still
      // show.
      if (cm == null) return null;
      switch(rowIndex) {
      case 0: return cm.getName();
      case 1: return cm.getDescription();
      case 2: return cm.getMatchType();
      default: return null;
      }
    }

    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }

    @Override
    public int getRowCount()
    {
      return 3;
    }
  }
  /**
   * Match-statement properties, with the same null handling as the class-map strategy: a missing
   * config object gives null values.
   */
  private static class MatchStatementTableModel implements TableModel {

    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Name";
      case 1: return "Match Statement Info";
      default: return null;
      }
   }

    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      MatchStatementInstance msi = (MatchStatementInstance) object;
      MatchStatement ms = msi.getConfigObject();
      if (ms == null) return null;
      switch(rowIndex) {
      case 0: return ms.getName();
      case 1: return ms.getMatchStmtInfo();
      default: return null;
      }
    }

    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }

    @Override
    public int getRowCount()
    {
      return 2;
    }
  }

  /**
   * Queueing-action settings from the action's info object; it is used for both flag values.
   */
  private static class QAITableModel implements TableModel {

    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Bandwidth";
      case 1: return "Bandwidth Units";
      case 2: return "Flow Enabled";
      case 3: return "Priority Enabled";
      case 4: return "Individual Queue Size";
      case 5: return "Dynamic Queue Number";
      case 6: return "Priority Burst Size";
      case 7: return "Queue Limit Units";
      case 8: return "Aggregate Queue Limit";
      default: return null;
      }
   }

    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      QueueingActionInstance qai = (QueueingActionInstance) object;
      QueueingAction qa = qai.getConfigObject();
      // Without a config object, every value is null; otherwise `getInfo()` is called once and
      // then indexed by row.
      if (qa == null) return null;
      QueueingActionInfo info = qa.getInfo();
      switch(rowIndex) {
      case 0: return info.getBandwidth();
      case 1: return info.getBandwidthUnits();
      case 2: return info.getFlowEnabled();
      case 3: return info.getPriorityEnabled();
      case 4: return info.getIndividualQSize();
      case 5: return info.getDynamicQNumber();
      case 6: return info.getPrioBurstSize();
      case 7: return info.getQLimitUnits();
      case 8: return info.getAggregateQLimit();
      default: return null;
      }
    }

    @Override
    public String getLabelAt(int rowIndex)
    {
      switch(rowIndex) {
      // Units in order: queue size and aggregate limit in packets, dynamic queue number in queues,
      // burst size in bytes. Bandwidth units and queue-limit units carry no label, because those
      // rows hold unit values themselves.
      case 0: case 1: case 2: case 3: return null;
      case 4: return PACKETS_LABEL;
      case 5: return "Queues";
      case 6: return BYTES_LABEL;
      case 7: return null;
      case 8: return PACKETS_LABEL;
      default: return null;
      }
    }

    @Override
    public int getRowCount()
    {
      return 9;
    }
  }
  /**
   * Policing settings, 15 rows, from the action's info object; it is used for both flag values.
   */
  private static class PAITableModel implements TableModel {

    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Rate";
      case 1: return "Burst Size";
      case 2: return "Excess Burst Size";
      case 3: return "Conform Action";
      case 4: return "Conform Set Value";
      case 5: return "Exceed Action";
      case 6: return "Exceed Set Value";
      case 7: return "Violate Action";
      case 8: return "Violate Set Value";
      case 9: return "PIR";
      case 10: return "Rate Type";
      case 11: return "Percent Rate Value";
      case 12: return "Percent PIR Value";
      case 13: return "Burst Time";
      case 14: return "Excess Burst Time";
      default: return null;
      }
   }

    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      PoliceActionInstance pai = (PoliceActionInstance) object;
      PoliceAction pa = pai.getConfigObject();
      if (pa == null) return null;
      PoliceActionInfo info = pa.getInfo();
      switch(rowIndex) {
      // Row 0 shows the `getRate64` value, not a separate 32-bit rate.
      case 0: return info.getRate64();
      case 1: return info.getBurstSize();
      case 2: return info.getExtBurstSize();
      case 3: return info.getConformAction();
      case 4: return info.getConformSetValue();
      case 5: return info.getExceedAction();
      case 6: return info.getExceedSetValue();
      case 7: return info.getViolateAction();
      case 8: return info.getViolateSetValue();
      case 9: return info.getPir();
      case 10: return info.getRateType();
      case 11: return info.getPercentRateValue();
      case 12: return info.getPercentPIRValue();
      case 13: return info.getBurstTime();
      case 14: return info.getExtBurstTime();
      default: return null;
      }
    }

    @Override
    public String getLabelAt(int rowIndex)
    {
      // Row indexes must stay aligned with `getNameAt` and `getValueAt`. Rates and PIR are in bits
      // per second, burst sizes in bits, percent values in percent, burst times in ms, and the
      // action, set-value and rate-type rows have no unit.
      switch(rowIndex) {
      case 0: return BPS_LABEL;
      case 1: case 2: return BITS_LABEL;
      case 3: case 4: case 5: case 6: case 7: case 8: return null;
      case 9: return BPS_LABEL;
      case 10: return null;
      case 11: case 12: return PERCENT_LABEL;
      case 13: case 14: return MS_LABEL;
      default: return null;
      }
    }

    @Override
    public int getRowCount()
    {
      return 15;
    }
  }
  /**
   * Traffic-shaping settings, 8 rows, following the policing strategy's layout without the
   * conform, exceed and violate rows.
   */
  private static class TSAITableModel implements TableModel {

    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Rate";
      case 1: return "Burst Size";
      case 2: return "Excess Burst Size";
      case 3: return "Limit Type";
      case 4: return "Rate Type";
      case 5: return "Percent Rate Value";
      case 6: return "Burst Time";
      case 7: return "Excess Burst Time";
      default: return null;
      }
   }

    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      TSActionInstance tsai = (TSActionInstance) object;
      TSAction tsa = tsai.getConfigObject();
      if (tsa == null) return null;
      TSActionInfo info = tsa.getInfo();
      switch(rowIndex) {
      case 0: return info.getRate();
      case 1: return info.getBurstSize();
      case 2: return info.getExtBurstSize();
      case 3: return info.getLimitType();
      case 4: return info.getRateType();
      case 5: return info.getPercentRateValue();
      case 6: return info.getBurstTime();
      case 7: return info.getExtBurstTime();
      default: return null;
      }
    }

    @Override
    public String getLabelAt(int rowIndex)
    {
      // The rate row has no unit here, unlike the policing rate. Burst sizes are in bits, the
      // percent row is in percent and burst times are in ms.
      switch(rowIndex) {
      case 0: return null;
      case 1: case 2: return BITS_LABEL;
      case 3: case 4: return null;
      case 5: return PERCENT_LABEL;
      case 6: case 7: return MS_LABEL;
      default: return null;
      }
    }

    @Override
    public int getRowCount()
    {
      return 8;
    }
  }
  /**
   * A set action shown as a single row that combines the feature type with its value.
   */
  private static class SAITableModel implements TableModel {

    @Override
    public String getNameAt(int rowIndex)
    {
      switch(rowIndex) {
      case 0: return "Set Value";
      default: return null;
      }
    }

    @Override
    public MibViewerValue<?> getValueAt(Object object, int rowIndex)
    {
      if (object == null) {
        return null;
      }
      SetActionInstance sai = (SetActionInstance) object;
      SetAction sa = sai.getConfigObject();
      if (sa == null) return null;
      switch(rowIndex) {
      case 0:
      {
        SetActionInfo info = sa.getInfo();
        // If the feature value carries an error, that `MibViewerValue` is returned unchanged, so
        // the error reaches the table instead of a built string.
        if (info.getFeature().isError()) {
          return info.getFeature();
        }
        String value;
        // Each of the six listed feature types reads its own getter and is shown as display name,
        // colon and value. For example, an IPDSCP feature gives the IPDSCP display name followed
        // by ": " and `getIpDscpValue()`.
        switch(info.getFeature().getValue()) {
        case IPDSCP: value = SetActionType.IPDSCP.getDisplayName() + ": " + info.getIpDscpValue(); break;
        case IPPRECEDENCE: value = SetActionType.IPPRECEDENCE.getDisplayName() + ": " + info.getIpPrecedenceValue(); break;
        case DISCARDCLASS: value = SetActionType.DISCARDCLASS.getDisplayName() + ": " + info.getDiscardClassValue(); break;
        case L2COS: value = SetActionType.L2COS.getDisplayName() + ": " + info.getL2COSValue(); break;
        case MPLSEXP: value = SetActionType.MPLSEXP.getDisplayName() + ": " + info.getMplsExpValue(); break;
        case QOSGROUPNUMBER: value = SetActionType.QOSGROUPNUMBER.getDisplayName() + ": " + info.getQosGroupNumberValue(); break;
        // Any other feature type shows only its display name, with no value.
        default:
          value = info.getFeature().getValue().getDisplayName();
          break;
        }
        // The built text is wrapped so that column 1 still receives a `MibViewerValue`.
        return new MibViewerValue<String>(value);
      }
      default: return null;
      }
    }

    @Override
    public String getLabelAt(int rowIndex)
    {
      return null;
    }

    @Override
    public int getRowCount()
    {
      return 1;
    }
  }
}
