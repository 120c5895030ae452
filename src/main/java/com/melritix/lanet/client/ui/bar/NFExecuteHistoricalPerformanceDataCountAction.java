/*
 * Requests historical performance data counts for a time window that ends now, sized by the
 * minutes of the item selected in the combo. The request also carries the full-count checkbox
 * state and a filter built from two empty field lists, and the historical controller executes it
 * asynchronously. The constructor does not attach itself to the button, so the caller registers it
 * as the listener.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.NFHistoricalPerformanceDataCountPanel;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFHistoricalPerformanceDataCountRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class NFExecuteHistoricalPerformanceDataCountAction implements ActionListener {

    private final NFHistoricalController historicalController;
    private final JButton button;
    private final JCheckBox fullCount;
    private final JComboBox<NFHistoricalPerformanceDataCountPanel.TimeItem> timeCombo;
    private final ClientServices clientServices;

    public NFExecuteHistoricalPerformanceDataCountAction(JButton button, NFHistoricalController historicalController, JCheckBox fullCount, JComboBox<NFHistoricalPerformanceDataCountPanel.TimeItem> timeCombo, ClientServices clientServices) {
        ValidationUtils.checkNull(historicalController);
        ValidationUtils.checkNull(clientServices);

        this.clientServices = clientServices;
        this.historicalController = historicalController;
        this.button = button;
        this.fullCount = fullCount;
        this.timeCombo = timeCombo;
    }

    public JButton getComponent() {
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NFHistoricalPerformanceDataCountPanel.TimeItem timeItem = (NFHistoricalPerformanceDataCountPanel.TimeItem) timeCombo.getSelectedItem();
        int minutes = timeItem.getMinutes();

        // The calendar comes from the client time service, so the window follows that service's
        // idea of the current time rather than the local clock read directly.
        Calendar calendar = clientServices.getTimeService().getCurrentCalendar();

        // The end time must be read before add, because add changes this same calendar in place.
        long endTime = calendar.getTimeInMillis();

        // Moves the calendar back by the chosen span. For a 60 minute item, startTime ends up
        // 3,600,000 ms before endTime.
        calendar.add(Calendar.MINUTE, -minutes);

        long startTime = calendar.getTimeInMillis();
        // Class name tags the request's origin; the two empty lists give a filter with no required
        // and no excluded fields.
        NFRequest request = new NFHistoricalPerformanceDataCountRequest(getClass().toString(), NFCommands.HISTORICAL_PERFORMANCE_DATA_COUNTS, startTime, endTime, fullCount.isSelected(), new RequiredAndMustNotHaveFieldsFilter(new ArrayList<>(), new ArrayList<>()));

        historicalController.executeAsync(request);
    }
}
