/*
 * Feeds advisories from the advisory manager into the dialog's table model. Each received advisory
 * is appended, which may drop the oldest once the model is at its limit, and a full data-changed
 * event then refreshes the table.
 */
package com.melritix.lanet.client.ui.advisory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;

public class AdvisoryTableListener implements AdvisoryListener {

    private final AdvisoryTableModel advisoryTableModel;

    public AdvisoryTableListener(AdvisoryTableModel advisoryTableModel) {
        ValidationUtils.checkNull(advisoryTableModel);
        this.advisoryTableModel = advisoryTableModel;
    }

    @Override
    public void advisoryReceived(Advisory advisory) {
        ValidationUtils.checkNull(advisory);
        advisoryTableModel.addAdvisory(advisory);
        advisoryTableModel.fireTableDataChanged();
    }
}
