/*
 * Hosts a LAN report in a Swing panel. It stacks a header above a results area, and the header
 * holds a title, an optional date line and an optional parameters panel. The caller must give the
 * report object through setReport before calling getReport, which copies the current entries from
 * the parameters panel into that report. Results reach the screen through setReportResults, which
 * adds the results panel to its container the first time it is called. Parameter, execute-button
 * and results calls pass straight on to the two panels given to the constructor. The data, chart
 * and print accessors always throw.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomReportUtils;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.lan.LanJobResult;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.lan.reporting.BaseLanReportParams;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;

public class BaseLanReportPanel extends JPanel implements ReportPanel<AbstractLanReport> {

    /**
     * Month/day/two-digit-year, then a 12-hour clock with seconds and an AM/PM marker; shared by
     * every instance and used by setReportDate.
     */
    public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yy, hh:mm:ss a");

    /**
     * Volatile, so a report set on one thread is seen by getReport on another; it stays null until
     * setReport is called.
     */
    private volatile AbstractLanReport report = null;

    private final JLabel reportDateLabel = new JLabel();
    /**
     * Holds only the date label, so setReportDate treats a non-empty container as meaning the
     * label is already shown.
     */
    private final JPanel reportDateContainer;

    private final JPanel reportParamsPanelContainer;
    /**
     * Typed as the interface even though the constructor takes the abstract panel class; null when
     * built with the no-argument constructor.
     */
    private final ILanReportParamsPanel reportParamsPanel;

    private final JPanel reportResultsPanelContainer;
    /**
     * Kept apart from its container until the first setReportResults call adds it.
     */
    private final AbstractLanReportResultsPanel reportResultsPanel;

    /**
     * Window that receives report advisories; volatile for the same reason as the report.
     */
    private volatile Window parent;

    /**
     * Builds the header and the empty results area with no parameters or results panel attached.
     */
    public BaseLanReportPanel() {
        this(null /* params panel */, null /* results panel */);
    }

    public BaseLanReportPanel(final AbstractLanReportParamsPanel reportParamsPanel, final AbstractLanReportResultsPanel reportResultsPanel) {

        this.reportDateLabel.setForeground(Color.WHITE);
        this.reportDateLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);

        this.reportDateContainer = new JPanel(new GridBagLayout());
        this.reportDateContainer.setMinimumSize(new Dimension(0, 0));
        this.reportDateContainer.setOpaque(false);

        this.reportParamsPanelContainer = new JPanel(new GridLayout(1, 1));
        // This first minimum is the size of an empty container; it is replaced below by the
        // parameters panel's preferred size when a panel is given, so the header cannot squeeze
        // that panel.
        this.reportParamsPanelContainer.setMinimumSize(this.reportParamsPanelContainer.getPreferredSize());
        this.reportParamsPanelContainer.setOpaque(true);
        this.reportParamsPanelContainer.setBackground(Color.WHITE);

        if (reportParamsPanel != null) {
            this.reportParamsPanel = reportParamsPanel;
            this.reportParamsPanelContainer.add(reportParamsPanel);
            this.reportParamsPanelContainer.setMinimumSize(reportParamsPanel.getPreferredSize());
        } else {
            this.reportParamsPanel = null;
        }

        this.reportResultsPanelContainer = new JPanel(new GridLayout(1, 1));
        this.reportResultsPanelContainer.setOpaque(true);
        this.reportResultsPanelContainer.setBackground(Color.WHITE);
        this.reportResultsPanelContainer.setMinimumSize(new Dimension(0, 0));

        // The results panel is only stored here; adding it waits until there are results to show.
        if (reportResultsPanel != null) {
            this.reportResultsPanel = reportResultsPanel;
        } else {
            this.reportResultsPanel = null;
        }

        /* formatting */
        this.setLayout(new GridBagLayout());
        this.setOpaque(true);
        this.setBackground(Color.WHITE);

        // Row 0 of this panel: the header stretches horizontally but takes no extra height because
        // weighty is 0.
        final JPanel headerPanel = getHeaderPanel("Spanning Tree State Report");
        final GridBagConstraints headerPanelConstraints = new GridBagConstraints(0 /* gridx */, 0 /* gridy */,
        1 /* gridwidth */, 1 /* gridheight */, 1.0 /* weightx */, 0.0 /* weighty */,
        GridBagConstraints.WEST /* anchor */, GridBagConstraints.HORIZONTAL /* fill */,
        new Insets(6 /* top */, 6 /* left */, 6 /* bottom */, 6 /* right */), 0 /* ipadx */, 0 /* ipady */);
        this.add(headerPanel, headerPanelConstraints);

        // Row 1 gets all spare height (weighty 1.0) and fills both ways, so resizing the window
        // grows only the results area.
        final GridBagConstraints reportResultsPanelConstraints = new GridBagConstraints(0 /* gridx */, 1 /* gridy */,
        1 /* gridwidth */, 1 /* gridheight */, 1.0 /* weightx */, 1.0 /* weighty */,
        GridBagConstraints.NORTHWEST /* anchor */, GridBagConstraints.BOTH /* fill */,
        new Insets(0 /* top */, 6 /* left */, 6 /* bottom */, 6 /* right */), 0 /* ipadx */, 0 /* ipady */);
        this.add(this.reportResultsPanelContainer, reportResultsPanelConstraints);
    }

    /**
     * Builds the header over the CustomReportUtils header image and lays out three rows: title at
     * row 0, date container at row 1, and parameters container at row 2. The containers are placed
     * now and filled later, so setReportDate only has to fill the date container. The image panel
     * is wrapped in a transparent panel that fills its cell in both directions.
     */
    private JPanel getHeaderPanel(final String title) {

        final JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(ReportViewConstants.HEADER_FONT);

        final BackgroundPanel headerPanel = new BackgroundPanel(CustomReportUtils.getHeader(), 0);
        headerPanel.setLayout(new GridBagLayout());
        headerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        final GridBagConstraints titleLabelConstraints = new GridBagConstraints(0 /* gridx */, 0 /* gridy */,
        1 /* gridwidth */, 1 /* gridheight */, 1.0 /* weightx */, 0.0 /* weighty */,
        GridBagConstraints.WEST /* anchor */, GridBagConstraints.NONE /* fill */,
        new Insets(6 /* top */, 0 /* left */, 2 /* bottom */, 0 /* right */), 0 /* ipadx */, 0 /* ipady */);
        headerPanel.add(titleLabel, titleLabelConstraints);

        final GridBagConstraints reportDateContainerConstraints = new GridBagConstraints(0 /* gridx */, 1 /* gridy */,
        1 /* gridwidth */, 1 /* gridheight */, 1.0 /* weightx */, 0.0 /* weighty */,
        GridBagConstraints.WEST /* anchor */, GridBagConstraints.NONE /* fill */,
        new Insets(0 /* top */, 0 /* left */, 0 /* bottom */, 0 /* right */), 0 /* ipadx */, 0 /* ipady */);
        headerPanel.add(this.reportDateContainer, reportDateContainerConstraints);

        // Only this row has weighty 1.0 inside the header, so any extra header height goes to the
        // parameters area.
        final GridBagConstraints reportParamsPanelConstraints = new GridBagConstraints(0 /* gridx */, 2 /* gridy */,
        1 /* gridwidth */, 1 /* gridheight */, 1.0 /* weightx */, 1.0 /* weighty */,
        GridBagConstraints.NORTHWEST /* anchor */, GridBagConstraints.HORIZONTAL /* fill */,
        new Insets(0 /* top */, 0 /* left */, 0 /* bottom */, 0 /* right */), 0 /* ipadx */, 0 /* ipady */);
        headerPanel.add(this.reportParamsPanelContainer, reportParamsPanelConstraints);

        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        final GridBagConstraints headerPanelConstraints = new GridBagConstraints(0 /* gridx */, 0 /* gridy */,
        1 /* gridwidth */, 1 /* gridheight */, 1.0 /* weightx */, 0.0 /* weighty */,
        GridBagConstraints.WEST /* anchor */, GridBagConstraints.BOTH /* fill */,
        new Insets(0 /* top */, 0 /* left */, 0 /* bottom */, 0 /* right */), 0 /* ipadx */, 0 /* ipady */);
        panel.add(headerPanel, headerPanelConstraints);

        return panel;
    }

    @Override
    public void setReport(final AbstractLanReport report) {
        this.report = report;
    }

    @Override
    public AbstractLanReport getReport() {

        // A report must be set first; this method fills it in but never creates one.
        if (this.report == null) {
            throw new IllegalStateException("report has not be set");
        }

        // Reads the parameters again on every call, so the returned report reflects what the user
        // has entered at that moment, and the same report object is changed in place.
        final BaseLanReportParams reportParams = getReportParams();
        this.report.setReportParams(reportParams);

        return this.report;
    }

    @Override
    public void setParent(final Window parent) {
        this.parent = parent;
    }

    /**
     * Advisories reach the screen only when the parent window is a ReportingFrame; with any other
     * parent, or none, they are dropped.
     */
    protected void updateReportAdvisoryFrame(final List<ReportAdvisory> reportAdvisories) {
        if (this.parent != null && this.parent instanceof ReportingFrame) {
            ((ReportingFrame) this.parent).updateReportAdvisoryFrame(reportAdvisories);
        }
    }

    @Override
    public void close() {
        // override as needed
    }

    /**
     * This panel provides no NetFlow row data, chart or print bean, so these three accessors throw
     * whenever they are called.
     */
    @Override
    public List<NFReportDataRow> getData() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public JFreeChart getDataChart() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public ReportPrintBean getPrintReport() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Passes the call on to the parameters panel given to the constructor.
     */
    public BaseLanReportParams getReportParams() {
        return this.reportParamsPanel.getReportParams();
    }

    public void setReportParams(final BaseLanReportParams params) {
        ValidationUtils.checkNull(params);
        this.reportParamsPanel.setReportParams(params);
    }

    public void clearReportResults() {
        this.reportResultsPanel.clearReportResults();
    }

    public LanJobResult getReportResults() {
        return this.reportResultsPanel.getReportResults();
    }

    /**
     * The container is empty only before the first call, so the results panel is added exactly
     * once. Later calls just replace the results it shows.
     */
    public void setReportResults(final LanJobResult results) {

        if (this.reportResultsPanelContainer.getComponentCount() == 0) {
            this.reportResultsPanelContainer.add(this.reportResultsPanel);
        }

        this.reportResultsPanel.setReportResults(results);
    }

    public AbstractLanReportResultsPanel getReportResultsPanel() {
        return this.reportResultsPanel;
    }

    /**
     * A null range removes the date label if it is shown. A range is shown as its start and end
     * times joined by " to "; a single value is shown as one formatted time. The label is added
     * and the panel validated only on the first non-null call, and later calls just change the
     * label text.
     */
    public void setReportDate(final LongRange timeRange) {

        final boolean dateLabelAdded = this.reportDateContainer.getComponents().length > 0;

        if (timeRange == null) {

            if (dateLabelAdded) {
                this.reportDateContainer.remove(this.reportDateLabel);
            }

        } else {

            final String reportDateString;
            if (timeRange.isRange()) {
                reportDateString =
                    (DATE_TIME_FORMAT.format(new Date(timeRange.getStart()))) + " to " +
                    DATE_TIME_FORMAT.format(new Date(timeRange.getEnd()));
            } else {
                reportDateString = DATE_TIME_FORMAT.format(new Date(timeRange.getValue()));
            }

            this.reportDateLabel.setText(reportDateString);

            // The date label goes at row 0 of its container with an 8-pixel top gap below the
            // title.
            if (!dateLabelAdded) {
                final GridBagConstraints reportDateLabelConstraints = new GridBagConstraints(0 /* gridx */, 0 /* gridy */,
                1 /* gridwidth */, 1 /* gridheight */, 1.0 /* weightx */, 0.0 /* weighty */,
                GridBagConstraints.WEST /* anchor */, GridBagConstraints.NONE /* fill */,
                new Insets(8 /* top */, 0 /* left */, 0 /* bottom */, 0 /* right */), 0 /* ipadx */, 0 /* ipady */);
                this.reportDateContainer.add(this.reportDateLabel, reportDateLabelConstraints);
                validate();
            }
        }
    }

    /**
     * The parameters panel owns the execute button, so both the action and the programmatic click
     * go through it.
     */
    public void setExecuteReportAction(final Action executeReportAction) {
        this.reportParamsPanel.setExecuteReportAction(executeReportAction);
    }

    public void clickExecuteButton() {
        this.reportParamsPanel.clickExecuteButton();
    }

}
