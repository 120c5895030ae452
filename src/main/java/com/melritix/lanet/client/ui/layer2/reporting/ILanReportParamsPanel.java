package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.commons.core.lan.reporting.BaseLanReportParams;

import javax.swing.Action;

/**
 * Contract for a special panel that allows user entry of all LanReportParams for one of the LanReportPanels.
 */
public interface ILanReportParamsPanel<T extends BaseLanReportParams> {

    /**
     * Builds params from the current entries. BaseLanReportPanel.getReport stores the result into
     * the report.
     */
    T getReportParams();

    void setReportParams(T params);

    void setExecuteReportAction(Action action);

    void close();

    void clickExecuteButton();

}
