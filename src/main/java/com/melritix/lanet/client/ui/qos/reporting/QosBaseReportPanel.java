/*
 * Base class for QoS report panels. It holds a historical-report view id and works out the parent
 * window the first time it is needed. Subclasses supply report access, charts, print data, results
 * and execution. Advisories go to the parent only when it is a ReportingFrame. Row data is not
 * supported here, so getData always throws and callers use getResult instead.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Window;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;

public abstract class QosBaseReportPanel<T extends CustomReport> extends JPanel implements ReportPanel<T> {	
    private final NFViewId viewId;
    /**
     * Kept apart from parent, so that a window set explicitly, even null, is used without
     * searching again.
     */
    private volatile boolean hasParentBeenSet = false;
    private volatile Window parent;

    public QosBaseReportPanel() {
        super();
        viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_REPORT);
    }

    public NFViewId getViewId() {
        return viewId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void setReport(T report);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract T getReport();

    public Window getParentWindow() {
        // After setParent, or after a search has found a window, the stored value is returned. A
        // search that finds nothing is repeated on the next call.
        if(hasParentBeenSet) {
            return parent;
        }
        
        //Walk up the parents until we find the parent window of this report.
        final Window window = SdfUiUtils.getParentWindow(this);
        if(window != null) {
            setParent(window);
        }
        
        return window;
    }

    /**
     * @param parent the parent to set
     */
    @Override
    public void setParent(Window parent) {
        hasParentBeenSet = true;
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void close();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<NFReportDataRow> getData() {
        // QoS results come as chart data through getResult, not as rows.
        throw new UnsupportedOperationException("NFReportDataRow not applicable to QoS report. \nUse getResult() to get QosHistoricalChartDto.");
    }

    /**
     * Passes the advisories on to the parent window if it is a reporting frame.
     */
    protected void updateReportAdvisoryFrame(final List<ReportAdvisory> reportAdvisories) {
        // Reads the field directly, so advisories reach a frame only after setParent or a
        // successful getParentWindow lookup.
        if( parent != null && parent instanceof ReportingFrame) {
            ((ReportingFrame)parent).updateReportAdvisoryFrame(reportAdvisories);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract JFreeChart getDataChart();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract ReportPrintBean getPrintReport();

    public abstract QosHistoricalChartDto getResult();

	/**
	 * Clicks the execute button to run the report
	 */
	public abstract void clickExecuteButton();
	
}
