/*
 * Drag-and-drop support for the IPSLA tree table. Tests dropped onto a group-schedule row are
 * moved into that group, and tests dropped onto an IpslaParentRow are taken out of their current
 * groups. canImport checks each hover against the live selection and the row under the pointer;
 * importData reads both again, applies the change through the shared IpslaManageTreeTableModel,
 * expands the target, reselects a lone moved test and refreshes the model. The transferable
 * carries only a test id, and the drop works from the table selection instead.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree.dnd;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaGroupScheduleParentRow;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaGroupScheduleRow;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaManageTreeTableModel;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaParentRow;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaRow;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaManageDialogTransferHandler extends TransferHandler
{
    private final IpslaManageTreeTableModel model;

    private static final Logger LOGGER = LogManager.getLogger();

    public IpslaManageDialogTransferHandler(IpslaManageTreeTableModel model)
    {
        ValidationUtils.checkNull(model);
        this.model = model;
    }

    @Override
    public boolean canImport(TransferSupport support)
    {
        Component component = support.getComponent();
        List<Row> sourceRows = getSelectedRows(component);
        Row targetRow = getRowAtPoint(support.getComponent(), support.getDropLocation().getDropPoint());
        // Dropping onto a test row is refused, as is a drop with nothing selected or no row under
        // the pointer, including any component that is not a TreeTable.
        if (sourceRows.isEmpty() || targetRow == null || targetRow instanceof IpslaRow)
        {
            return false;
        }
        // A group-schedule parent row is accepted only when it is also an IpslaParentRow or an
        // IpslaGroupScheduleRow.
        if (targetRow instanceof IpslaGroupScheduleParentRow
                && !(targetRow instanceof IpslaParentRow || targetRow instanceof IpslaGroupScheduleRow))
        {
            return false;
        }
        // Refuses the drop if any selected row already sits directly under the target, since
        // moving it there would change nothing.
        for (Row sourceRow : sourceRows)
        {
            if (sourceRow.getParent().equals(targetRow))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean importData(TransferSupport support)
    {
        try
        {
            Component component = support.getComponent();
            List<Row> sourceRows = getSelectedRows(component);
            // Selection and target are read again here instead of trusting the transferable, so
            // multi-row drags work.
            if (sourceRows.isEmpty() || !(component instanceof TreeTable))
            {
                return false;
            }
            TreeTable treeTable = (TreeTable) component;
            Row targetRow = getRowAtPoint(component, support.getDropLocation().getDropPoint());
            // Only test rows are kept; selected group rows are ignored, and keying by id collapses
            // duplicates.
            Map<String, IpslaRow> ipslaRowMap = createIpslaRowMap(sourceRows);
            List<String> ipslaIds = new ArrayList<String>(ipslaRowMap.keySet());
            if (targetRow instanceof IpslaGroupScheduleRow)
            {
                IpslaGroupScheduleRow groupScheduleRow = (IpslaGroupScheduleRow) targetRow;
                model.moveIpslasToGroupSchedule(groupScheduleRow.getGroupScheduleId(), ipslaIds);
            }
            else if (targetRow instanceof IpslaParentRow)
            {
                // Tests are grouped by their current group so the model is called once per group,
                // e.g. a and b in G1 and c in G2 give two calls: G1 [a, b] and G2 [c].
                Map<IpslaGroupScheduleRow, List<String>> groupScheduleRowMap = createGroupScheduleRowMap(ipslaRowMap);
                for (Map.Entry<IpslaGroupScheduleRow, List<String>> entry : groupScheduleRowMap.entrySet())
                {
                    IpslaGroupScheduleRow groupScheduleRow = entry.getKey();
                    model.moveIpslasFromGroupSchedule(groupScheduleRow.getGroupScheduleId(), entry.getValue());
                }
            }
            // If the target is neither row type nothing moves, yet the target is still expanded
            // and the model refreshed.
            treeTable.expandRow(treeTable.getRowIndex(targetRow), true);
            if (ipslaRowMap.keySet().size() == 1)
            {
                // The lone moved test is looked up again through the model instead of reusing the
                // dragged row, then selected.
                Row row = model.getIpslaRowFromParent(ipslaIds.get(0));
                treeTable.setSelectedRow(row);
            }
            model.refresh();
        }
        catch (Exception e)
        {
            // Any failure, such as a dragged test whose parent is not a group-schedule row, is
            // logged here and the drop is abandoned.
            LOGGER.warn("Failed to import ipsla test in tree.", e);
        }
        // Returns false on every path, including after the model was updated.
        return false;
    }

    /**
     * Builds an id-to-row map of the selected test rows; a later row with the same id replaces the
     * earlier one.
     */
    private Map<String, IpslaRow> createIpslaRowMap(List<Row> sourceRows)
    {
        Map<String, IpslaRow> ipslaRowMap = new HashMap<String, IpslaRow>();
        for (Row sourceRow : sourceRows)
        {
            if (sourceRow instanceof IpslaRow)
            {
                IpslaRow ipslaRow = (IpslaRow) sourceRow;
                ipslaRowMap.put(ipslaRow.getIpslaId(), ipslaRow);
            }
        }
        return ipslaRowMap;
    }

    private Map<IpslaGroupScheduleRow, List<String>> createGroupScheduleRowMap(Map<String, IpslaRow> ipslaIdsToRowMap)
    {
        Map<IpslaGroupScheduleRow, List<String>> groupScheduleRowMap = new HashMap<IpslaGroupScheduleRow, List<String>>();
        for (Map.Entry<String, IpslaRow> entry : ipslaIdsToRowMap.entrySet())
        {
            // Assumes every dragged test hangs directly under an IpslaGroupScheduleRow; any other
            // parent makes this cast throw.
            IpslaGroupScheduleRow groupScheduleRow = (IpslaGroupScheduleRow) entry.getValue().getParent();
            if (groupScheduleRowMap.containsKey(groupScheduleRow))
            {
                groupScheduleRowMap.get(groupScheduleRow).add(entry.getKey());
            }
            else
            {
                List<String> ipslaIds = new ArrayList<String>();
                ipslaIds.add(entry.getKey());
                groupScheduleRowMap.put(groupScheduleRow, ipslaIds);
            }
        }
        return groupScheduleRowMap;
    }

    @Override
    protected Transferable createTransferable(JComponent component)
    {
        if (component instanceof TreeTable)
        {
            TreeTable treeTable = (TreeTable) component;
            // Only the lead selected row is exported; a drag starting on anything but a test row
            // yields null, so no transfer begins.
            int selectedRowIndex = treeTable.getSelectedRow();
            Row selectedRow = treeTable.getRowAt(selectedRowIndex);
            if (selectedRow instanceof IpslaRow)
            {
                IpslaRow ipslaRow = (IpslaRow) selectedRow;
                return new StringSelection(ipslaRow.getIpslaId());
            }
        }
        return null;
    }

    private List<Row> getSelectedRows(Component component)
    {
        List<Row> selectedRows = new ArrayList<Row>();
        if (component instanceof TreeTable)
        {
            TreeTable treeTable = (TreeTable) component;
            int[] selectedRowIndices = treeTable.getSelectedRows();
            // Each selected index is turned into its row, keeping selection order; a non-TreeTable
            // component gives an empty list.
            if (selectedRowIndices != null)
            {
                for (int selectedRowIndex : selectedRowIndices)
                {
                    selectedRows.add(treeTable.getRowAt(selectedRowIndex));
                }
            }
        }
        return selectedRows;
    }

    /**
     * Returns the row under the drop point, or null when the component is not a TreeTable.
     */
    private Row getRowAtPoint(Component component, Point point)
    {
        if (component instanceof TreeTable)
        {
            TreeTable treeTable = (TreeTable) component;
            int targetRowIndex = treeTable.rowAtPoint(point);
            return treeTable.getRowAt(targetRowIndex);
        }
        return null;
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        // Only moves are offered; copy and link drops are not supported.
        return TransferHandler.MOVE;
    }

    @Override
    public Icon getVisualRepresentation(Transferable transferable)
    {
        // The same drag icon is shown whatever the transferable holds.
        return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_add.png");
    }
}
