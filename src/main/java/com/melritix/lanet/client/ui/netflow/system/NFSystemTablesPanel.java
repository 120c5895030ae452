/*
 * Builds a tabbed panel holding one flow table per flow technology type, each with its own model
 * and column renderers, and keeps row selection in step with the topology view. When the user
 * selects rows, the selection listener gathers the rows' related flow ids and passes them to the
 * topology controller for selection and highlighting, while this panel is briefly unsubscribed
 * from the flow controller. Incoming SystemFlowsHighlightViewEvents go the other way: update
 * reselects the matching rows in every table on the Swing event thread and may switch to, and
 * scroll, the tab with the most matches. The updatingSelectedFlows flag stops those programmatic
 * selection changes from being sent back to the topology.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.text.NumberToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.text.ToStringParserFixedUnitsWrapper;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.netflow.renderer.MedianetSystemTableCellRenderer;
import com.melritix.lanet.client.ui.netflow.renderer.ProtocolCellRenderer;
import com.melritix.lanet.client.ui.netflow.renderer.RightAlignedPortCellRenderer;
import com.melritix.lanet.client.ui.netflow.renderer.RoundedUnitCellRenderer;
import com.melritix.lanet.client.ui.table.BytesRateToBitRateMetricToStringParser;
import com.melritix.lanet.client.ui.table.MillisToSecondsToStringParser;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRendererImpl;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.ui.table.FractionalMillisToSecondsToStringParser;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemTablesPanel extends JPanel implements ViewSubscriber {
  private static final Logger LOGGER = LogManager.getLogger();
  private static final long serialVersionUID = 1L;

  private NFSystemController nfSystemController;
  private NetflowSystemTopologyController topologyController;

  private ClientServices services;

  private JideTabbedPane tabbedPane;
  /**
   * One table per tab, added in the same order as the tabs, so update can walk every table without
   * going through the tabbed pane.
   */
  private ArrayList<NFSystemTable> tables = new ArrayList<>();
  /**
   * Set by update while it changes table selections itself; the selection listener returns early
   * while it is true, so those changes are not sent back to the topology controller.
   */
  private boolean updatingSelectedFlows = false;

  /**
   * Both controllers are checked with ValidationUtils.checkNull, but services is not. The panel
   * subscribes only after initializeComponents, so the tables list is already filled when the
   * first event can arrive.
   */
  public NFSystemTablesPanel(NFSystemController nfSystemController,
                             NetflowSystemTopologyController topologyController,
                             ClientServices services) {
    super(new MigLayout());
    ValidationUtils.checkNull(nfSystemController);
    ValidationUtils.checkNull(topologyController);

    this.nfSystemController = nfSystemController;
    this.topologyController = topologyController;
    this.services = services;
    initializeComponents();

    this.nfSystemController.addSubscriber(this);
  }

  /**
   * Maps a model subclass to the same display name used as its tab title, which lets update find
   * the tab again with indexOfTab. A plain NFSystemTableModel gives null, and such tables are left
   * out of tab switching.
   */
  private String getTableName(NFSystemTableModel model) {
    if (model instanceof NetFlowSystemTableModel) {
      return FlowTechnologyType.NETFLOW.getDisplayName();
    } else if (model instanceof MedianetSystemTableModel) {
      return FlowTechnologyType.MEDIANET.getDisplayName();
    } else if (model instanceof AvcSystemTableModel) {
      return FlowTechnologyType.AVC.getDisplayName();
    } else if (model instanceof NselSystemTableModel) {
      return FlowTechnologyType.NSEL.getDisplayName();
    } else {
      return null;
    }
  }

  private void initializeComponents() {
    tabbedPane = new JideTabbedPane();
    add(tabbedPane, "grow, push");
    // The order of this list sets the tab order, and so the tab indexes used at the end of this
    // method.
    List<FlowTechnologyType> allTypes = FlowTechnologyTypeDefinitionManager.getAllTypes();

    List<FlowTechnologyType> addedTypes = new ArrayList<>();
    for (FlowTechnologyType flowTechnologyType : allTypes) {

      // The skipped types get no tab, no table and no model subscription.
      if (FlowTechnologyType.PFR.equals(flowTechnologyType)) {
        continue;
      }

      if (FlowTechnologyType.UNKNOWN.equals(flowTechnologyType)
        || FlowTechnologyType.WIRELESS.equals(flowTechnologyType)
        || FlowTechnologyType.LIVE_FLOW_MEDIA_DN.equals(flowTechnologyType)) {
        continue;
      }

      NFSystemTableModel model = null;
      // Only the MEDIANET tab passes true here, to its mouse listener below.
      boolean showMediatraceOption = false;
      if (FlowTechnologyType.NETFLOW.equals(flowTechnologyType)) {
        model = new NetFlowSystemTableModel(this.services, FlowTechnologyType.NETFLOW);
      } else if (FlowTechnologyType.MEDIANET.equals(flowTechnologyType)) {
        model = new MedianetSystemTableModel(this.services, FlowTechnologyType.MEDIANET);
        showMediatraceOption = true;
      } else if (FlowTechnologyType.AVC.equals(flowTechnologyType)) {
        model = new AvcSystemTableModel(this.services, FlowTechnologyType.AVC);
      } else if (FlowTechnologyType.NSEL.equals(flowTechnologyType)) {
        model = new NselSystemTableModel(this.services, FlowTechnologyType.NSEL);
      } else {
        // Any other type falls back to the base model, whose table getTableName cannot name.
        model = new NFSystemTableModel(this.services);
      }

      NFSystemTable table = new NFSystemTable(model,
        this.nfSystemController, this.topologyController, this.services);
      // customize protocol column
      table.getColumn(NFSystemField.PROTOCOL.getDisplayName())
        .setCellRenderer(new ProtocolCellRenderer());
      // customize ports column
      table.getColumn(NFSystemField.SRC_PORT.getDisplayName())
        .setCellRenderer(new RightAlignedPortCellRenderer());
      table.getColumn(NFSystemField.DST_PORT.getDisplayName())
        .setCellRenderer(new RightAlignedPortCellRenderer());

      // Formats Double values through FractionalMillisToSecondsToStringParser, with "-" for
      // missing values. It is built for every table, but only the MEDIANET branch assigns it, to
      // the three jitter columns.
      ToStringParserTableCellRendererImpl secondsCellRenderer =
        new ToStringParserTableCellRendererImpl(Double.class, new FractionalMillisToSecondsToStringParser("-"), "-");
      secondsCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

      // Columns are looked up by header text, and JTable.getColumn throws IllegalArgumentException
      // if no column has that name. APPLICATION_NAME is moved to view index 1, the second
      // position.
      if (FlowTechnologyType.AVC.equals(flowTechnologyType)) {
        // remove TOTAL_BYTES column and move APPLICATION_NAME column
        TableColumn column = table.getColumn(NFSystemField.TOTAL_BYTES.getDisplayName());
        table.removeColumn(column);
        table.moveColumn(table.getColumnModel().getColumnIndex(NFSystemField.APPLICATION_NAME.getDisplayName()), 1);

        // The AVC time columns hold Long milliseconds, so they need a parser of their own instead
        // of the Double-based renderer above.
        ToStringParserTableCellRendererImpl avcSecondsCellRenderer =
          new ToStringParserTableCellRendererImpl(Long.class, new MillisToSecondsToStringParser("-"), "-");
        avcSecondsCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        // customize time columns
        table.getColumn(AvcSystemTableModel.AvcSystemField.CND_AVG.getDisplayName())
          .setCellRenderer(avcSecondsCellRenderer);
        table.getColumn(AvcSystemTableModel.AvcSystemField.SND_AVG.getDisplayName())
          .setCellRenderer(avcSecondsCellRenderer);
        table.getColumn(AvcSystemTableModel.AvcSystemField.AD_AVG.getDisplayName())
          .setCellRenderer(avcSecondsCellRenderer);
        table.getColumn(AvcSystemTableModel.AvcSystemField.ND_SUM.getDisplayName())
          .setCellRenderer(avcSecondsCellRenderer);
        table.getColumn(AvcSystemTableModel.AvcSystemField.ND_AVG.getDisplayName())
          .setCellRenderer(avcSecondsCellRenderer);

        // Right-aligns the retransmission counts and shows "-" when a value is missing.
        ToStringParserTableCellRendererImpl numberCellRenderer =
          new ToStringParserTableCellRendererImpl(Number.class, new NumberToStringParser(0, true, "-"), "-");
        numberCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        table.getColumn(AvcSystemTableModel.AvcSystemField.RETRANSMISSIONS.getDisplayName())
          .setCellRenderer(numberCellRenderer);
      } else if (FlowTechnologyType.NSEL.equals(flowTechnologyType)) {
        // remove dscp and total bytes columns
        TableColumn column = table.getColumn(NFSystemField.DSCP.getDisplayName());
        table.removeColumn(column);

        column = table.getColumn(NFSystemField.TOTAL_BYTES.getDisplayName());
        table.removeColumn(column);
      } else if (FlowTechnologyType.MEDIANET.equals(flowTechnologyType)) {
        // The loss percentage is shown through RoundedUnitCellRenderer, built with 2 and a "%"
        // unit.
        TableColumn lossPctCol = table.getColumn(MedianetSystemTableModel.MedianetField.PACKET_LOST_PERCENTAGE.getDisplayName());
        RoundedUnitCellRenderer cellRenderer = new RoundedUnitCellRenderer(2, "%");
        cellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        lossPctCol.setCellRenderer(cellRenderer);

        TableColumn mediaBitRateCol = table.getColumn(MedianetSystemTableModel.MedianetField.MEDIA_BIT_RATE.getDisplayName());
        ToStringParserTableCellRendererImpl bitRateCellRenderer =
          new ToStringParserTableCellRendererImpl(Long.class,
            new BytesRateToBitRateMetricToStringParser(0, "-"), "-");
        bitRateCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        mediaBitRateCol.setCellRenderer(bitRateCellRenderer);

        TableColumn mediaPacketRateCol = table.getColumn(MedianetSystemTableModel.MedianetField.PACKET_RATE.getDisplayName());
        // Packet rates get a fixed " pps" suffix after the number text.
        ToStringParserTableCellRendererImpl packetPerSecondCellRenderer =
          new ToStringParserTableCellRendererImpl(Long.class,
            new ToStringParserFixedUnitsWrapper(new NumberToStringParser(0, false, "-"), " pps"), "-");
        packetPerSecondCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        mediaPacketRateCol.setCellRenderer(packetPerSecondCellRenderer);

        TableColumn jitterCol = table.getColumn(MedianetSystemTableModel.MedianetField.INTERARRIVAL_JITTER_MEAN.getDisplayName());
        jitterCol.setCellRenderer(secondsCellRenderer);

        jitterCol = table.getColumn(MedianetSystemTableModel.MedianetField.INTERARRIVAL_JITTER_MIN.getDisplayName());
        jitterCol.setCellRenderer(secondsCellRenderer);

        jitterCol = table.getColumn(MedianetSystemTableModel.MedianetField.INTERARRIVAL_JITTER_MAX.getDisplayName());
        jitterCol.setCellRenderer(secondsCellRenderer);

        TableColumn lossCountCol = table.getColumn(MedianetSystemTableModel.MedianetField.LOSS_EVENT_COUNT.getDisplayName());
        // One renderer instance serves three columns, since a Swing renderer is only used to paint
        // one cell at a time.
        MedianetSystemTableCellRenderer medianetCellRenderer = new MedianetSystemTableCellRenderer();
        medianetCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        lossCountCol.setCellRenderer(medianetCellRenderer);

        TableColumn packLossCountCol = table.getColumn(MedianetSystemTableModel.MedianetField.MEDIA_PACKET_DROPPED.getDisplayName());
        packLossCountCol.setCellRenderer(medianetCellRenderer);

        TableColumn packLossRateCol = table.getColumn(MedianetSystemTableModel.MedianetField.MEDIA_PACKET_LOST_RATE.getDisplayName());
        packLossRateCol.setCellRenderer(medianetCellRenderer);
      }

      // The mouse listener gets the table, its model, both controllers and the Mediatrace flag.
      table.addMouseListener(new NFSystemTableMouseListener(table, model, this.nfSystemController, this.topologyController, this.services, showMediatraceOption));
      JideScrollPane scrollPane = new JideScrollPane(table);
      this.tabbedPane.addTab(flowTechnologyType.getDisplayName(), scrollPane);

      // Auto-resize is turned off before columns are sized to their contents, so wide tables keep
      // their column widths instead of being squeezed to the viewport.
      table.setAutoResizeMode(JideTable.AUTO_RESIZE_OFF);
      TableUtils.autoResizeAllColumns(table);

      TableColumnModel columnModel = table.getColumnModel();
      // Counted after the AVC and NSEL removals, so TOTAL_FLOWS always lands at the true end. For
      // example, with 10 visible columns it moves to index 9.
      int lastColumn = columnModel.getColumnCount() - 1;
      // move TOTAL_FLOWS column to the last position
      int flowCountColumn = columnModel.getColumnIndex(NFSystemField.TOTAL_FLOWS.getDisplayName());
      columnModel.moveColumn(flowCountColumn, lastColumn);

      // Each model subscribes to the flow controller itself, so data updates reach the models
      // directly, while this panel only handles highlight events.
      model.addTableModelListener(new NFSystemTableModelListener());
      this.nfSystemController.addSubscriber(model);

      ListSelectionModel selectionModel = table.getSelectionModel();
      selectionModel.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          // Skips selection changes made by update, so they are not sent back to the topology
          // controller.
          if (NFSystemTablesPanel.this.updatingSelectedFlows) {
            return;
          }

          ArrayList<UUID> flowIds = new ArrayList<>();
          int[] selectedRows = table.getSelectedRows();
          NFSystemTableModel model = (NFSystemTableModel) table.getModel();
          Set<Integer> selectedFlowRelatedRows = new HashSet<>();
          for (int i = 0; i < selectedRows.length; i++) {
            // View rows are converted to model rows, so the right flow is read even when the table
            // is sorted.
            int selectedModelRow = table.convertRowIndexToModel(selectedRows[i]);
            SystemFlow flow = model.getFlowAtRow(selectedModelRow);
            // The id collected for each selected row is the flow's related flow id, not its own.
            flowIds.add(flow.getRelatedFlowId());
            List<Integer> relatedFlowRows = model.getRelatedFlowRowIndexes(selectedModelRow);
            if (relatedFlowRows != null && !relatedFlowRows.isEmpty()) {
              selectedFlowRelatedRows.addAll(relatedFlowRows);
            }
          }
          // The model receives the union of related rows for all selected rows, and an empty set
          // when no selected row has any.
          model.setSelectedFlowRelatedIndexes(selectedFlowRelatedRows);

          // notify views of the selected flows
          // this panel is unsubscribed meanwhile so it does not receive the event
          NFSystemTablesPanel.this.nfSystemController.removeSubscriber(NFSystemTablesPanel.this);

          // The previous topology selection and highlighting are cleared first, so flows from the
          // last selection do not stay marked.
          NFSystemTablesPanel.this.topologyController.getTopology().clearSelection();
          NFSystemTablesPanel.this.topologyController.setSelectedFlows(flowIds);

          NFSystemTablesPanel.this.topologyController.getTopology().clearHighlighting();
          NFSystemTablesPanel.this.topologyController.highlightFlows(flowIds);

          // Subscribes again, so later highlight events from other views reach this panel.
          NFSystemTablesPanel.this.nfSystemController.addSubscriber(NFSystemTablesPanel.this);

          // Repaints only when the selection has settled, for example once a mouse drag across
          // rows ends, not on every intermediate step.
          if (!e.getValueIsAdjusting()) {
            table.repaint();
          }
        }
      });

      // Registering the table here lets update reach it.
      this.tables.add(table);

      addedTypes.add(flowTechnologyType);
    }

    // Tab indexes match the order in addedTypes, because each added type gets exactly one tab. If
    // NETFLOW has no tab, indexOf gives -1, which leaves the tabbed pane with no selected tab.
    this.tabbedPane.setSelectedIndex(addedTypes.indexOf(FlowTechnologyType.NETFLOW));
  }

  @Override
  public void update(final ViewEvent event) {
    if ((event instanceof SystemFlowsHighlightViewEvent)) {
      Window windowAncestor = SwingUtilities.getWindowAncestor(this);
      // Returns while the containing window is hidden. A panel not yet placed in any window has a
      // null ancestor and still handles the event.
      if (windowAncestor != null && !windowAncestor.isShowing()) {
        return;
      }

      final SystemFlowsHighlightViewEvent sfhve = (SystemFlowsHighlightViewEvent) event;
      final Set<UUID> flowIds = sfhve.getFlowIds();
      // The table changes run later on the Swing event thread; the event and its id set are
      // captured as finals for the Runnable.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // A select event with a null or empty id set is treated as a clear, so every table loses
          // its selection.
          boolean selected = sfhve.isSelected();
          // check for empty flow selection
          if (flowIds == null || flowIds.isEmpty()) {
            selected = false;
          }

          // LinkedHashMap keeps the tables' order, which decides ties when the tab to show is
          // chosen below.
          Map<String, List<Integer>> tabNameToSelectedRowIndexMap = new LinkedHashMap<>();
          for (NFSystemTable table : NFSystemTablesPanel.this.tables) {
            ListSelectionModel sm = table.getSelectionModel();
            if (sm != null) {
              NFSystemTableModel model = (NFSystemTableModel) table.getModel();
              if (selected) { // highlight selected flows
                // The model reports model-row indexes, which are turned into view indexes because
                // selection models work in view rows.
                List<Integer> rowIndexesForFlowIds = model.getFlowIdsRowIndexes(flowIds);

                // adjust rows considering sorting
                List<Integer> rowIndexesForFlowIdsAdjusted = new ArrayList<>();
                for (Integer rowIndex : rowIndexesForFlowIds) {
                  rowIndexesForFlowIdsAdjusted.add(table.convertRowIndexToView(rowIndex));
                }

                // The flag stays set until after setValueIsAdjusting(false), because that call
                // fires one more selection event, which the listener must also ignore.
                NFSystemTablesPanel.this.updatingSelectedFlows = true;
                sm.setValueIsAdjusting(true);

                // clear selection
                sm.clearSelection();

                if (rowIndexesForFlowIdsAdjusted != null && !rowIndexesForFlowIdsAdjusted.isEmpty()) {
                  for (Integer rowId : rowIndexesForFlowIdsAdjusted) {
                    if (rowId != null) {
                      sm.addSelectionInterval(rowId, rowId);
                    }
                  }

                  // Only tables with at least one matching row enter the map, so tabs with no
                  // matches never compete for the switch.
                  String tableName = getTableName(model);
                  if (tableName != null) {
                    tabNameToSelectedRowIndexMap.put(tableName, rowIndexesForFlowIdsAdjusted);
                  }
                }

                sm.setValueIsAdjusting(false);
                NFSystemTablesPanel.this.updatingSelectedFlows = false;

              } else { // clear selection
                // Clearing also empties the model's related-row set, which the listener would
                // otherwise have reset.
                NFSystemTablesPanel.this.updatingSelectedFlows = true;
                sm.setValueIsAdjusting(true);

                // clear selection
                sm.clearSelection();
                // clear related flows
                model.setSelectedFlowRelatedIndexes(Collections.<Integer>emptySet());

                sm.setValueIsAdjusting(false);
                NFSystemTablesPanel.this.updatingSelectedFlows = false;
              }

              // Columns are resized again because the selection change can alter cell contents.
              TableUtils.autoResizeAllColumns(table, true);

              table.repaint();
            }
          }


          // The tab with the most matched rows wins, and a tie keeps the earlier tab because of
          // the strict less-than. For example, NETFLOW 2 and AVC 5 selects AVC, while NETFLOW 3
          // and AVC 3 leaves allTabsEqual true, so the current tab stays.
          if (selected && sfhve.shouldMakeVisible()) {
            // get max selection count
            boolean allTabsEqual = true;
            String tabNameToSelect = null;
            List<Integer> rowIndexesToSelect = null;
            for (Map.Entry<String, List<Integer>> entry : tabNameToSelectedRowIndexMap.entrySet()) {
              List<Integer> selectedRowIndexes = entry.getValue();
              // check if all the tabs selected the same amount of flows
              if (rowIndexesToSelect != null && rowIndexesToSelect.size() != selectedRowIndexes.size()) {
                allTabsEqual = false;
              }

              if (rowIndexesToSelect == null || rowIndexesToSelect.size() < selectedRowIndexes.size()) {
                tabNameToSelect = entry.getKey();
                rowIndexesToSelect = selectedRowIndexes;
              }
            }

            // only change tabs if not all tabs selected the same amount
            // or if only one tab has selected flows
            if ((!allTabsEqual || tabNameToSelectedRowIndexMap.size() == 1) && rowIndexesToSelect != null) {
              // The tab is found by its title, which matches the name getTableName gave the map
              // entry.
              int tabIndex = NFSystemTablesPanel.this.tabbedPane.indexOfTab(tabNameToSelect);
              NFSystemTablesPanel.this.tabbedPane.setSelectedIndex(tabIndex);

              if (!rowIndexesToSelect.isEmpty()) {
                JideScrollPane selectedComponent = (JideScrollPane) NFSystemTablesPanel.this.tabbedPane.getSelectedComponent();
                JideTable table = (JideTable) selectedComponent.getViewport().getView();
                // Scrolls to the first index in the list, which follows model row order converted
                // to view rows and is not always the topmost row on screen.
                table.scrollRowToVisible(rowIndexesToSelect.get(0));
              }
            }
          }
        }
      });
    }
  }

}
