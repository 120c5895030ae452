/*
 * Table model whose values come from a matrix that also indexes cells by info element id, so a
 * caller can fetch a row's or column's info element cells by index. Swapping the matrix releases
 * the old one and then schedules a structure-changed event. The two context lookups cast the
 * inherited valuesMatrix field and delegate to it.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Map;

import javax.swing.SwingUtilities;

public class InfoElementGenericTableModel<T> extends GenericTableModel<T> implements InfoElementTableContexts<T> {

    public InfoElementGenericTableModel() {
        // start with an empty matrix; a real one can be set later on
        valuesMatrix = new InfoElementTableValuesMatrixImpl<T>();
    }

    public InfoElementGenericTableModel(InfoElementTableValuesMatrix<T> valuesMatrix) {
        ValidationUtils.checkNull(valuesMatrix);
        this.valuesMatrix = valuesMatrix;
    }

    public void setValuesMatrix(InfoElementTableValuesMatrix<T> valuesMatrix) {
        ValidationUtils.checkNull(valuesMatrix);
        // Passing the current instance returns early, so it is neither released nor announced
        // again.
        if (this.valuesMatrix == valuesMatrix) {
            return;
        }

        InfoElementTableValuesMatrix<T> previousValuesMatrix = (InfoElementTableValuesMatrix<T>) this.valuesMatrix;
        this.valuesMatrix = valuesMatrix;
        if (previousValuesMatrix != null) {
            previousValuesMatrix.release();
        }

        // The event is queued on the Swing event thread even if this runs on another thread; by
        // the time listeners see it, valuesMatrix already points to the new matrix.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fireTableStructureChanged();
            }
        });
    }


    @Override
    public Map<InfoElementId, TableCellValue<?>> getInfoElementColumnContext(int columnIndex) {
        return ((InfoElementTableValuesMatrix) valuesMatrix).getInfoElementColumnContext(columnIndex);
    }

    @Override
    public Map<InfoElementId, TableCellValue<?>> getInfoElementRowContext(int rowIndex) {
        return ((InfoElementTableValuesMatrix) valuesMatrix).getInfoElementRowContext(rowIndex);
    }

}
