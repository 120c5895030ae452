/*
 * Shows the match statements of one selected class as a three-column table and keeps that table in
 * step with the shared ConfigEditor. setClassName loads a snapshot of the class's statements from
 * the config model. After that, the inner listener applies each add, insert and remove event for
 * that class one row at a time, so the row list mirrors the model's list without reloading it.
 * Rename events update the tracked class name so that later events still match.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpMatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

class MatchListTableModel extends AbstractTableModel {
    private static final MacAddress.Format MAC_ADDRESS_FORMAT = MacAddress.Format.DASH;

    /**
     * Used to read the config model when the class changes. It is also the source of change
     * events, registered once in the constructor.
     */
    private ConfigEditor editor;
    private String className;
    /**
     * Local copy of the selected class's statements, whose order is the row order; every row
     * lookup and row-event index refers to this list.
     */
    private List<MatchStatement> matchStatements = new ArrayList<>();

    public MatchListTableModel(ConfigEditor editor) {
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }

        this.editor = editor;
        // The listener stays registered with the editor for as long as the editor holds it, and it
        // reacts only to events for the current class name.
        editor.addConfigChangeListener(new ConfigListener());
    }

    public void setClassName(String className) {
        // Setting the same name again keeps the rows as they are, and null empties the table. A
        // new name replaces the rows with a fresh copy from the model.
        if (!Objects.equals(this.className, className)) {
            this.className = className;

            matchStatements.clear();
            if (className != null) {
                this.matchStatements.addAll(editor.getConfigModel().getMatchStatements(className));
            }

            // A whole-table refresh is used because the row count can change arbitrarily between
            // classes.
            fireTableDataChanged();
        }
    }

    @Override
    public int getRowCount() {
        return matchStatements.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "Match/Match not";
            case 1:
                return "Match Type";
            case 2:
                return "Value";
            default:
                return null;
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        switch (col) {
            case 0:
                // Column 0 turns the boolean into the text "Match" or "Match not".
                return matchStatements.get(row).isMatch() ? "Match" : "Match not";
            case 1:
                MatchStatement match = matchStatements.get(row);
                // Only IP statements can be flagged IPv4-only, and for those the type name gets
                // the suffix " (IPv4 only)".
                boolean ipv4Only = match instanceof IpMatchStatement && ((IpMatchStatement) match)
                        .isIpv4Only();
                return match.getType().getDisplayName() + (ipv4Only ? " (IPv4 only)" : "");
            case 2:
                // The operand text is built by ConfigModelUtils, so the value format is decided
                // there.
                return ConfigModelUtils.getMatchStatementOperandDisplayString(matchStatements.get(row));
            default:
                return null;
        }
    }

    private class ConfigListener implements ConfigChangeListener {
        @Override
        public void configChanged(ConfigChangeEvent e) {
            ChangeOp change = e.getChange();
            if (change instanceof RenameClassOp) {
                RenameClassOp op = (RenameClassOp) change;

                // Only the tracked name changes, so later events that carry the new name keep
                // updating this table.
                if (Objects.equals(className, op.getOldName())) {
                    className = op.getNewName();
                }
            } else if (change instanceof AddMatchStatementOp) {
                AddMatchStatementOp op = (AddMatchStatementOp) change;
                if (Objects.equals(className, op.getClassName())) {
                    // An add always appends, so the new row index is the size before adding; with
                    // 3 rows the statement goes to index 3 and row 3 is reported inserted.
                    int index = matchStatements.size();

                    matchStatements.add(index, op.getMatchStatement());
                    fireTableRowsInserted(index, index);
                }
            } else if (change instanceof InsertMatchStatementOp) {
                InsertMatchStatementOp op = (InsertMatchStatementOp) change;
                if (Objects.equals(className, op.getClassName())) {
                    // Insert uses the op's index directly, which assumes the local list has the
                    // same order as the model's list.
                    int index = op.getIndex();

                    matchStatements.add(index, op.getMatchStatement());
                    fireTableRowsInserted(index, index);
                }
            } else if (change instanceof RemoveMatchStatementOp) {
                RemoveMatchStatementOp op = (RemoveMatchStatementOp) change;

                if (Objects.equals(className, op.getClassName())) {
                    // The row is found by equals on the statement, and its own index is the one
                    // reported as deleted.
                    int index = matchStatements.indexOf(op.getMatchStatement());

                    matchStatements.remove(index);
                    fireTableRowsDeleted(index, index);
                }
            }
        }
    }
}
