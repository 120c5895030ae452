/*
 * A JIDE quick filter field limited to DefinedTreeTableModel models. setTableModel rejects any
 * other model type, keeps the accepted one for getWrappedDefinedTableModel, then passes it to the
 * superclass. The filterable model it creates wraps the same model in
 * DefinedFilterableTreeTableModel. Through TableModelWrapper, that wrapper reports the defined
 * model as the actual model, so code unwrapping the filter layers reaches it.
 */
package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.FilterableTreeTableModel;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TableModelWrapper;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import javax.swing.table.TableModel;

public class QuickDefinedTreeTableFilterField<T extends Enum<T> & Labeled, U extends TableValueColumnMapperExpandableRow<T>> extends QuickTableFilterField {

    private DefinedTreeTableModel<T, U> definedTableModel;

    protected IFilterableTableModel createFilterableTableModel(TableModel tableModel) {
        // checkType guards the raw cast on the next line.
        ValidationUtils.checkType(DefinedTreeTableModel.class, tableModel);
        return new DefinedFilterableTreeTableModel((DefinedTreeTableModel) tableModel);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void setTableModel(TableModel tableModel) {
        if (tableModel != null) {
            if (tableModel instanceof DefinedTreeTableModel) {
                // The model is recorded before the superclass sees it.
                definedTableModel = ((DefinedTreeTableModel) tableModel);
            } else {
                throw new IllegalArgumentException("tableModel must be of type " + DefinedTreeTableModel.class);
            }
        } else {
            // A null model clears the stored reference, so getWrappedDefinedTableModel then
            // returns null.
            definedTableModel = null;
        }

        super.setTableModel(tableModel);
    }

    public DefinedTreeTableModel<T, U> getWrappedDefinedTableModel() {
        return definedTableModel;
    }

    public static class DefinedFilterableTreeTableModel extends FilterableTreeTableModel<TableValueColumnMapperExpandableRow> implements TableModelWrapper {

        private final DefinedTreeTableModel<?, ?> definedTableModel;

        public DefinedFilterableTreeTableModel(DefinedTreeTableModel tableModel) {
            super(tableModel);
            ValidationUtils.checkType(DefinedTreeTableModel.class, tableModel);
            this.definedTableModel = tableModel;
        }


        @Override
        public TableModel getActualModel() {
            // Returns the wrapped defined model rather than this filtering layer.
            return definedTableModel;
        }

    }

}
