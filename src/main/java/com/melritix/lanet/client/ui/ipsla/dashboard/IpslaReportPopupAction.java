/*
 * Swing action with a caller-given title that opens an IP SLA report. When triggered, it gets the
 * reporting frame from the client services, runs the report for the selection fixed at
 * construction, and then shows the frame.
 */
package com.melritix.lanet.client.ui.ipsla.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelection;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportingFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class IpslaReportPopupAction extends AbstractAction {

    private final ClientServices services;
    private final IpslaReportSelection selection;

    public IpslaReportPopupAction(ClientServices services, final String title, final IpslaReportSelection selection) {
        super(title);
        ValidationUtils.checkNull(selection);
        this.services = services;
        this.selection = selection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The frame is fetched on each action, not stored when the action is built.
        IpslaReportingFrame reportFrame = services.getIpslaClientActions().getIpslaReportFrame();
        // The report runs before the frame is made visible, so the frame first appears with this
        // selection's report.
        reportFrame.executeReport(selection);
        reportFrame.setVisible(true);
    }
}
