package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.commons.core.lan.LanJobResult;

/**
 * Contract for a panel that displays the results of a LAN report.
 */
public interface ILanReportResultsPanel<T extends LanJobResult> {

    void clearReportResults();

    T getReportResults();

    /**
     * BaseLanReportPanel adds this panel to its view on the first call.
     */
    void setReportResults(T results);

}
