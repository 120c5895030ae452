/*
 * Shows application names as a sortable table whose first column is a checkbox, and turns clicks
 * on that column into selection changes in ApplicationDefinitionTableModel. The table's model is
 * expected to be a FilterableTableModel wrapping a SortableTableModel, which in turn wraps that
 * base model. Every handler unwraps the layers in that order and maps the view row down to a base
 * row index, so any other model arrangement fails with a ClassCastException. A right click opens a
 * menu that checks or unchecks every highlighted row at once. Each change is followed by updateUI
 * so the checkboxes are redrawn.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui.model;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ApplicationDefinitionTable extends SortableTable {
    private QuickTableFilterField filter;
    
    public ApplicationDefinitionTable(TableModel tableModel, PortAssignmentsManager ianaAppManager) {
        super(tableModel);
        getTableHeader().setReorderingAllowed(false);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        configureColumns();
        addListeners();
    }

    private void configureColumns() {
        TableColumnModel columnModel = getColumnModel();
        
        TableColumn isSelectedColumn = columnModel.getColumn(0);
        // Caps the checkbox column at 30 pixels so the name columns get the rest of the width.
        isSelectedColumn.setMaxWidth(30);

    }

    @Override
    public EditorContext getEditorContextAt(int row, int column) {

        EditorContext editorContextAt = super.getEditorContextAt(row, column);

        // Column 0 always gets the boolean checkbox editor, whatever context the superclass
        // resolved for it.
        if (column == 0) {
            return BooleanCheckBoxCellEditor.CONTEXT;
        } else {
            return editorContextAt;
        }

    }

    /**
     * Replacing the model can make the table rebuild its columns, so the width limit on column 0
     * is applied again here.
     */
    public void setModel(TableModel paramTableModel) {
        super.setModel(paramTableModel);
        configureColumns();
    }


    public void setFilter(QuickTableFilterField filter){
        this.filter = filter;
    }


    private void addListeners(){
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {

                int row = originalRowAtPoint(mouseEvent.getPoint());
                int column = originalColumnAtPoint(mouseEvent.getPoint());
                
                // A row of -1 means the click landed outside every row. Any mouse button on column
                // 0 toggles the row, so a right click there toggles it and then also opens the
                // menu.
                if (row != -1 && column == 0) {
                    FilterableTableModel model = (FilterableTableModel) ApplicationDefinitionTable.this.getModel();
                    // The index is mapped through the filter layer to a row of the sort model,
                    // then through the sort layer to a row of the base model. For example, view
                    // row 2 might become sort row 7 and then base row 12, and the base row is the
                    // one that is toggled.
                    int filteredRowIndex = model.getActualRowAt(row);

                    SortableTableModel sortModel = (SortableTableModel) model.getActualModel();
                    ApplicationDefinitionTableModel actualModel = (ApplicationDefinitionTableModel) sortModel.getActualModel();
                    int filteredSortedRowIndex = sortModel.getActualRowAt(filteredRowIndex);

                    // Toggling has no effect on rows already used by a group, because the base
                    // model locks those rows.
                    actualModel.toggleSelect(filteredSortedRowIndex);
                    updateUI();
                }

                if (SwingUtilities.isRightMouseButton(mouseEvent)){
                    createPopupMenu(mouseEvent);
                }

            }

            private void createPopupMenu(MouseEvent mouseEvent) {
                JPopupMenu menu = new JPopupMenu();
                menu.add(new AbstractAction("Select highlighted") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Highlighted rows are the table's own list selection, separate from the
                        // checkbox state held in the base model. Each one is mapped down to a base
                        // row the same way as a click.
                        int[] selectedRows = getSelectedRows();
                        for (int selectedRow : selectedRows) {
                            FilterableTableModel model = (FilterableTableModel) ApplicationDefinitionTable.this.getModel();
                            int actualRowAt = model.getActualRowAt(selectedRow);

                            SortableTableModel sortModel = (SortableTableModel) model.getActualModel();
                            ApplicationDefinitionTableModel actualModel = (ApplicationDefinitionTableModel) sortModel.getActualModel();
                            int filteredSortedRowIndex = sortModel.getActualRowAt(actualRowAt);
                            // Rows already in a group stay as they are, because selectRow cannot
                            // change locked rows.
                            actualModel.selectRow(filteredSortedRowIndex);

                            updateUI();
                        }
                    }
                });

                menu.add(new AbstractAction("Unselect highlighted") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int[] selectedRows = getSelectedRows();
                        for (int selectedRow : selectedRows) {
                            FilterableTableModel model = (FilterableTableModel) ApplicationDefinitionTable.this.getModel();
                            int actualRowAt = model.getActualRowAt(selectedRow);

                            SortableTableModel sortModel = (SortableTableModel) model.getActualModel();
                            ApplicationDefinitionTableModel actualModel = (ApplicationDefinitionTableModel) sortModel.getActualModel();
                            int filteredSortedRowIndex = sortModel.getActualRowAt(actualRowAt);
                            // Rows already in a group stay checked, because unselectRow is ignored
                            // for locked rows.
                            actualModel.unselectRow(filteredSortedRowIndex);

                            updateUI();
                        }
                    }
                });

                // The menu opens at the click position, relative to this table.
                menu.show(ApplicationDefinitionTable.this, mouseEvent.getX(), mouseEvent.getY());
            }
        });
    }
}
