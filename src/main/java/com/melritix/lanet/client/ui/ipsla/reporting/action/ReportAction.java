package com.melritix.lanet.client.ui.ipsla.reporting.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportFrame;

import javax.swing.AbstractAction;

/**
 * An abstract action to be performed when a button is clicked.
 * 
 */
public abstract class ReportAction extends AbstractAction {

    private final ReportFrame reportFrame;
    private final ClientServices services;

    /**
     * Constructs a ReportAction.
     * 
     * @param services
     *            the client services
     * @param reportFrame
     *            the report frame
     */
    public ReportAction(ClientServices services, ReportFrame reportFrame) {
        // Both arguments are checked for null once here, so the getters below hand them out as
        // given.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(reportFrame);

        this.services = services;
        this.reportFrame = reportFrame;
    }

    /**
     * Get the report frame.
     * @return the reportFrame
     */
    public ReportFrame getReportFrame() {
        return reportFrame;
    }

    /**
     * Get the client services.
     * @return the services
     */
    public ClientServices getServices() {
        return services;
    }
}
