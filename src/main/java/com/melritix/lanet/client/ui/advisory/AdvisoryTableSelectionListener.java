/*
 * Keeps the advisory details area in step with the advisory table: once a selection change has
 * settled, the advisory at the selected row is looked up and shown.
 */
package com.melritix.lanet.client.ui.advisory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Advisory;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AdvisoryTableSelectionListener implements ListSelectionListener {

    private final AdvisoryTable advisoryTable;
    private final AdvisoryDetailsArea detailsArea;

    public AdvisoryTableSelectionListener(AdvisoryTable advisoryTable, AdvisoryDetailsArea detailsArea) {
        ValidationUtils.checkNull(advisoryTable);
        ValidationUtils.checkNull(detailsArea);
        this.advisoryTable = advisoryTable;
        this.detailsArea = detailsArea;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Swing sends a run of adjusting events while the user drags across rows; only the final
        // one triggers a lookup, so the details area is not redrawn for each row passed.
        if (!event.getValueIsAdjusting()) {
            // getSelectedRow returns -1 when nothing is selected, and that value is passed to
            // getAdvisory as it is.
            Advisory advisory = advisoryTable.getAdvisory(advisoryTable.getSelectedRow());
            detailsArea.displayAdvisory(advisory);
        }
    }

}
