/*
 * Common base for routing report panels. It fixes the view id to a historical report view and
 * caches the window that holds the panel. It forwards report advisories to that window when it is
 * a ReportingFrame, while subclasses supply the report, data, print, result and parameter
 * accessors.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Window;
import java.util.List;

import javax.swing.JPanel;

public abstract class RoutingBaseReportPanel<T extends CustomReport> extends JPanel implements ReportPanel<T> {

    private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_REPORT);
    /**
     * Volatile, so a parent stored on one thread is seen by getParentWindow on another. The flag
     * lets a parent set to null through setParent still count as set.
     */
    private volatile boolean hasParentBeenSet = false;
    private volatile Window parent;

    public NFViewId getViewId() {
        return viewId;
    }

    @Override
    abstract public void setReport(T report);

    @Override
    abstract public T getReport();

    public Window getParentWindow() {
        // Once a parent is set, the cached value is returned even if it is null. Otherwise the
        // window is looked up from the component tree and cached only when found, so a lookup made
        // before the panel is shown is repeated later.
        if(hasParentBeenSet) {
            return parent;
        }
        Window window = SdfUiUtils.getParentWindow(this);
        if(window != null) {
            setParent(window);
        }
        return window;
    }

    @Override
    public void setParent(Window parent) {
        hasParentBeenSet = true;
        this.parent = parent;
    }

    protected void updateReportAdvisoryFrame(List<ReportAdvisory> reportAdvisories){
        // Reads the field directly, so advisories are dropped until setParent or a successful
        // getParentWindow has stored a ReportingFrame.
        if (parent != null && parent instanceof ReportingFrame) {
            ((ReportingFrame)parent).updateReportAdvisoryFrame(reportAdvisories);
        }
    }

    @Override
    abstract public void close();

    @Override
    abstract public List<NFReportDataRow> getData();

    @Override
    abstract public ReportPrintBean getPrintReport();

    abstract public RoutingHistoricalDto getResult();

    abstract public RoutingReportParams getReportParams();
}
