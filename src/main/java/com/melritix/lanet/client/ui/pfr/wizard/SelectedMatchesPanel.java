/*
 * Edits an ordered list of policy matches, each pairing a DSCP value with a performance-group
 * policy template and its policy values. A table backed by MatchTableModel lists the matches, a
 * toolbar removes or moves the selected one, and a PolicyValuesPanel below shows the selected
 * match's values. Selection changes and model update events both run
 * updateUiBasedOnPolicyMatchSelection, which reloads the values panel and sets the toolbar buttons
 * for the selected row's position. The panel also subscribes to the values panel, so edits made
 * there are written back into the selected match through update.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.BuiltInPerformanceGroupPolicyTemplates;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.TemplateCellRenderer;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * Panel which contains the matches list and the values of the selected match.
 *
 */
public class SelectedMatchesPanel extends JPanel implements ModelSubscriber {

    /**
     * The table allows one selected row, so every toolbar action and every update works on at most
     * one match.
     */
    private final MatchTableModel matchesTableModel;
    private final JTable matchesTable;
    /**
     * Shows the selected match's values; they can be edited only when that match uses the DEFAULT
     * template.
     */
    private final PolicyValuesPanel panelMatchThresholds;

    private final Action removeMatchAction;
    private final Action moveMatchUpAction;
    private final Action moveMatchDownAction;

    /**
     * Components returned by the toolbar; their enabled state is switched directly as the
     * selection moves.
     */
    private final Component btnRemoveMatchAction;
    private final Component btnMoveMatchUpAction;
    private final Component btnMoveMatchDownAction;

    /**
     * Creates the matches table, its toolbar and the values panel of the selected match.
     */
    public SelectedMatchesPanel() {

        setLayout(new MigLayout("", "[grow]", "[][][][grow][]"));
        JLabel lblMatches = new JLabel("Matches");
        add(lblMatches, "cell 0 0");

        matchesTableModel = new MatchTableModel(new Vector<PolicyMatch>());
        // Only UPDATE events refresh the values panel, so changing a row's template in the Policy
        // column at once changes whether its values can be edited; insert and delete events are
        // ignored by this listener.
        matchesTableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    updateUiBasedOnPolicyMatchSelection();
                }
            }
        });

        matchesTable = new JTable(matchesTableModel);
        matchesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        matchesTable.setFillsViewportHeight(true);
        // Each selection change reloads the values panel and the toolbar button states.
        matchesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateUiBasedOnPolicyMatchSelection();
            }
        });


        // A separate combo instance serves as the Policy column editor, so its state stays apart
        // from the renderer instance shared by all cells.
        PolicyTemplateComboBoxRenderer editComboBox = new PolicyTemplateComboBoxRenderer(BuiltInPerformanceGroupPolicyTemplates.values());
        editComboBox.setRenderer(new TemplateCellRenderer());

        // Header dragging is turned off, so the columns configured below keep their positions.
        matchesTable.getTableHeader().setReorderingAllowed(false);

        // The Match Type column is fitted to its header, and that width is then locked as minimum,
        // maximum and preferred width, with resizing off.
        TableColumn matchColumn = matchesTable.getColumn("Match Type");
        matchColumn.sizeWidthToFit();
        matchColumn.setMinWidth(matchColumn.getWidth());
        matchColumn.setMaxWidth(matchColumn.getWidth());
        matchColumn.setPreferredWidth(matchColumn.getWidth());
        matchColumn.setResizable(false);

        // The Value column is fixed at 55 pixels and shows each Dscp by its display name through
        // MatchTableRenderer.
        TableColumn dscpColumn = matchesTable.getColumn("Value");
        dscpColumn.setCellRenderer(new MatchTableRenderer());
        dscpColumn.setWidth(55);
        dscpColumn.setMinWidth(dscpColumn.getWidth());
        dscpColumn.setMaxWidth(dscpColumn.getWidth());
        dscpColumn.setPreferredWidth(dscpColumn.getWidth());
        dscpColumn.setResizable(false);

        TableColumn optionsColumn = matchesTable.getColumn("Policy");
        // Policy cells are drawn as a combo box showing the row's template.
        optionsColumn.setCellRenderer(new PolicyTemplateComboBoxRenderer(BuiltInPerformanceGroupPolicyTemplates.values()));
        optionsColumn.setCellEditor(new DefaultCellEditor(editComboBox));

        // add the edit buttons
        JToolBar matchToolbar = new JToolBar();
        matchToolbar.setFloatable(false);

        this.removeMatchAction = createRemoveAction();
        moveMatchUpAction = createMoveUpAction();
        moveMatchDownAction = createMoveDownAction();

        // Each action becomes a toolbar button; the components returned by add are kept so they
        // can be enabled and disabled.
        btnRemoveMatchAction = matchToolbar.add(SdfUiUtils.makeToolBarButton(removeMatchAction));
        btnMoveMatchUpAction = matchToolbar.add(SdfUiUtils.makeToolBarButton(moveMatchUpAction));
        btnMoveMatchDownAction = matchToolbar.add(SdfUiUtils.makeToolBarButton(moveMatchDownAction));

        add(matchToolbar, "cell 0 1");

        JScrollPane tableScrollPane = new JScrollPane(matchesTable);
        tableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(tableScrollPane, "cell 0 3,grow");

        panelMatchThresholds = new PolicyValuesPanel();
        panelMatchThresholds.addSubscriber(this);
        add(panelMatchThresholds, "cell 0 4,grow");

        matchesTable.setRowHeight(25);

        // This second selection listener enables the remove button whenever any row is selected,
        // in addition to the listener added above.
        matchesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                btnRemoveMatchAction.setEnabled(matchesTable.getSelectedRowCount() > 0);
            }
        });

        // Sets the remove button's starting state before any row has been selected.
        btnRemoveMatchAction.setEnabled(matchesTable.getSelectedRowCount() > 0);

        // With no row selected at construction, this clears the values panel and disables all
        // three buttons.
        updateUiBasedOnPolicyMatchSelection();
    }

    /**
     * Each action's listener calls the matching private method, which acts only on the selected
     * row.
     */
    private Action createRemoveAction() {
        Action action = new ActionBean().setName("Delete Match").setShortDescription("Delete Match")
                .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/match_delete.png")).setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        removeSelectedMatch();
                    }
                });
        return action;
    }

    private Action createMoveUpAction() {
        Action action = new ActionBean().setName("Move Class Up").setShortDescription("Move Class Up")
                .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_moveup.png")).setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        moveSelectedMatchUp();
                    }
                });
        return action;
    }

    private Action createMoveDownAction() {
        Action action = new ActionBean().setName("Move Class Down").setShortDescription("Move Class Down")
                .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_movedown.png")).setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        moveSelectedMatchDown();
                    }
                });
        return action;
    }

    /**
     * Create a new Policy Match object based on the selected DSCP value and the existing matches.
     */
    public void createNewMatchFromDscpValue(Dscp dscp) {

        // When rows already exist, the new match is built from the DSCP value and the first row's
        // match; otherwise it gets the DEFAULT template. Either way it is then added through
        // addMatch.
        PolicyMatch match = null;
        if (matchesTableModel.getRowCount() > 0) {
            PolicyMatch existingMatch = matchesTableModel.getMatch(0);
            match = new PolicyMatch(dscp, existingMatch);
        } else {
            match = new PolicyMatch(dscp, BuiltInPerformanceGroupPolicyTemplates.DEFAULT);
        }
        matchesTableModel.addMatch(match);
    }

    /**
     * Setter for the list of matches.
     *
     */
    public void setMatches(Vector<PolicyMatch> matches) {
        // Replaces the model's matches with the given vector.
        matchesTableModel.setMatches(matches);
    }

    /**
     * Update the match with the selected DSCP value.
     */
    public void updateSelectedMatchDscpValue(Dscp dscp) {
        int matchIndex = matchesTable.getSelectedRow();
        // With no selected row, the DSCP value is dropped.
        if (matchIndex != -1) {
            matchesTableModel.updateMatch(matchIndex, dscp);
        }
    }

    /**
     * Updates the values panel with the selected match's values.
     */
    private void updateUiBasedOnPolicyMatchSelection() {
        // Example: with three rows and row 2 selected, remove and move-up are enabled and
        // move-down is disabled because 2 equals the row count minus 1. With row 0 selected,
        // move-up is disabled instead.
        int rowIndex = matchesTable.getSelectedRow();

        if (rowIndex != -1) {
            PolicyMatch match = matchesTableModel.getMatch(rowIndex);

            // Only a match on the DEFAULT template has editable values; any other template shows
            // its values read-only.
            boolean isEditable = match.getTemplate() == BuiltInPerformanceGroupPolicyTemplates.DEFAULT;

            panelMatchThresholds.setPolicyValues(match.getPolicyValues(), isEditable);

            btnRemoveMatchAction.setEnabled(true);
            btnMoveMatchUpAction.setEnabled(rowIndex != 0);
            btnMoveMatchDownAction.setEnabled(rowIndex != matchesTable.getRowCount() - 1);

        } else {

            // With no selection the values panel is cleared and all three buttons are disabled.
            panelMatchThresholds.clearPolicyValues();

            btnRemoveMatchAction.setEnabled(false);
            btnMoveMatchUpAction.setEnabled(false);
            btnMoveMatchDownAction.setEnabled(false);
        }
    }

    /**
     * Setter for the match selection listener.
     */
    public void addListSelectionListener(ListSelectionListener listSelectionListener) {
        // The listener goes on the same selection model as this panel's own listeners, so it sees
        // every selection change they see.
        matchesTable.getSelectionModel().addListSelectionListener(listSelectionListener);
    }

    /**
     * Setter for the match model listener.
     */
    public void addTableModelListener(TableModelListener tableModelListener) {
        // The listener goes on the same model, so it also receives the UPDATE events that refresh
        // the values panel.
        matchesTable.getModel().addTableModelListener(tableModelListener);
    }

    /**
     * Force selection of last performance class match.
     */
    public void selectLastMatch() {
        // In single-selection mode the selection model keeps only the second index, so this
        // selects the last row. With no rows that index is -1, and nothing is selected.
        matchesTable.getSelectionModel().setSelectionInterval(0, matchesTable.getRowCount() - 1);
    }

    /**
     * Clear the performance class match in table.
     */
    public void clearMatchSelection() {
        matchesTable.clearSelection();
    }

    /**
     * Return the currently selected performance class match.
     */
    public PolicyMatch getSelectedMatch() {
        PolicyMatch match = null;
        // Returns null when no row is selected.
        int rowIndex = matchesTable.getSelectedRow();
        if (rowIndex != -1) {
            match = matchesTableModel.getMatch(rowIndex);
        }
        return match;
    }

    /**
     * Removes the selected match from the match table model.
     */
    private void removeSelectedMatch() {
        int rowIndex = matchesTable.getSelectedRow();
        // Does nothing when no row is selected.
        if (rowIndex != -1) {
            matchesTableModel.removeMatch(rowIndex);
        }
    }

    /**
     * Move selected match up in the list while keeping it selected.
     */
    private void moveSelectedMatchUp() {
        int selectedRow = matchesTable.getSelectedRow();
        // Row 0 cannot move up. Example: selected row 3 is removed, added back at index 2 and
        // selected there, so the values panel and the buttons follow it.
        if (selectedRow != -1 && selectedRow > 0) {
            int insertionRow = selectedRow - 1;
            PolicyMatch match = matchesTableModel.getMatch(selectedRow);
            matchesTableModel.removeMatch(match);
            matchesTableModel.addMatch(insertionRow, match);
            matchesTable.getSelectionModel().setSelectionInterval(insertionRow, insertionRow);
        }
    }

    /**
     * Move selected match down in the list while keeping it selected.
     */
    private void moveSelectedMatchDown() {
        int selectedRow = matchesTable.getSelectedRow();
        // The last row cannot move down. Example: with five rows and row 2 selected, removing it
        // leaves four rows, and adding it at index 3 places it just after the match that was in
        // row 3.
        if (selectedRow != -1 && selectedRow != matchesTableModel.getRowCount() - 1) {
            int insertionRow = selectedRow + 1;
            PolicyMatch match = matchesTableModel.getMatch(selectedRow);
            matchesTableModel.removeMatch(match);
            matchesTableModel.addMatch(insertionRow, match);
            matchesTable.getSelectionModel().setSelectionInterval(insertionRow, insertionRow);
        }
    }

    /**
     * The cell renderer that displays the proper text for the DSCP value.
     *
     */
    public static class MatchTableRenderer extends DefaultTableCellRenderer {

        @Override
        protected void setValue(Object value) {
            // super sets the default text first; a Dscp value then shows its display name instead,
            // and any other value keeps that default text.
            super.setValue(value);
            if (value instanceof Dscp) {
                setText(((Dscp) value).getDisplayName());
            }
        }
    }

    /**
     * A combo box used as a cell renderer. One instance draws every Policy cell, so each call
     * resets its model and selection to that cell's template.
     */
    private class PolicyTemplateComboBoxRenderer extends JComboBox<BuiltInPerformanceGroupPolicyTemplates> implements TableCellRenderer {

        /**
         * The full template list, used to rebuild the combo's model on every render call.
         */
        private final BuiltInPerformanceGroupPolicyTemplates[] deviceTypes;

        public PolicyTemplateComboBoxRenderer(BuiltInPerformanceGroupPolicyTemplates[] builtInPerformanceGroupPolicyTemplates) {
            super(builtInPerformanceGroupPolicyTemplates);
            deviceTypes = builtInPerformanceGroupPolicyTemplates;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {

            // Only a template value resets the combo; for any other value it is returned
            // unchanged, still showing the previous cell's state.
            if (value instanceof BuiltInPerformanceGroupPolicyTemplates) {
                removeAllItems();
                setModel(new DefaultComboBoxModel<BuiltInPerformanceGroupPolicyTemplates>(deviceTypes));
                setRenderer(new TemplateCellRenderer());
                setSelectedItem((BuiltInPerformanceGroupPolicyTemplates) value);
            }
            return this;
        }

    }

    @Override
    public void update(ModelEvent event) {
        // Events come from panelMatchThresholds, to which this panel subscribed in the
        // constructor, and other event types are ignored. The panel's current values are copied
        // into the selected match, and are dropped when no row is selected.
        if (event instanceof PolicyValuesPanel.PolicyValuesChangeEvent) {
            int selectedRow = matchesTable.getSelectedRow();
            if (matchesTable.getSelectedRow() != -1) {
                PolicyMatch.PolicyValues policyValues = panelMatchThresholds.getPolicyValues();
                matchesTableModel.getMatch(selectedRow).setPolicyValues(policyValues);
            }
        }

    }
}
