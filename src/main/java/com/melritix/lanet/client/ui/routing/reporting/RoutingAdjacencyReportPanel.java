/*
 * Builds a routing report panel and wires it to its sources. The constructor copies the given
 * report and builds a header around that copy. It gives the header an execute action and registers
 * the panel for IP address property changes and four general preference keys. The layout has three
 * rows: the header, a row that takes the spare height, and a bottom row where addLegendTablePanel
 * places a hidden legend table. The execute action turns a preset report range into concrete start
 * and end dates on the parameter object kept in routingReportParams. clickExecuteButton hands
 * execution to the header's executeReport.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.netflow.reporting.data.NFReportDataRow;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDto;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import freemarker.template.Configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.JFreeChart;

/**
 * One instance acts as the report panel and also as the listener for model, view, table model, IP
 * address property and preference events, so the same object is registered with each source it
 * listens to.
 */
public class RoutingAdjacencyReportPanel extends
        RoutingBaseReportPanel<RoutingReport> implements ModelSubscriber,
        ViewSubscriber, TableModelListener, ReportPanel<RoutingReport>,
        IpAddressPropertiesChangeListener, PreferenceChangeListener {

    Configuration freeMarkerConfig;
    private static final long serialVersionUID = 1L;
    protected final ClientServices services;
    private final ClientPreferences preferences;
    protected JPanel legendPanel;
    private JScrollPane legendScrollPane;
    private JTable legendTable;
    protected JFreeChart currentChart = null;
    protected final List<Object[]> datas = new ArrayList<Object[]>();
    protected boolean isInitialized;
    protected RoutingReportParams routingReportParams;
    protected final Map<String, Color> colorsMap = new HashMap<String, Color>();
    protected boolean isTimeSeriesChart;
    protected final RoutingReportHeaderConfig routingReportHeaderConfig;
    protected RoutingReportHeader routingReportHeader;
    /**
     * Returned as is by getResult; the constructor does not set it, so it is null until assigned.
     */
    protected RoutingHistoricalDto reportData;
    /**
     * Copy made by copy() from the report passed in; the header is built around this copy rather
     * than the caller's object.
     */
    protected final RoutingReport routingReport;
    protected final List<String> deviceNames = new ArrayList<String>();
    protected final List<Long> bytes = new ArrayList<Long>();
    protected final List<Double> bitRates = new ArrayList<Double>();
    protected final List<Long> packets = new ArrayList<Long>();
    protected final List<Double> packetRates = new ArrayList<Double>();
    protected static final String STATUS = "Gathering Data...";
    private final IpAddressProperties ipAddressProperties;

    public RoutingAdjacencyReportPanel(ClientServices services,
                                       RoutingReport routingReport, String reportLabel,
                                       RoutingReportHeaderConfig routingReportHeaderConfig) {
        // All three must be non-null; routingReportHeaderConfig is not checked and is passed to
        // the header as given.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(routingReport);
        ValidationUtils.checkNull(reportLabel);

        this.services = services;
        // Taken before the preference listeners are registered below, which depend on it.
        this.preferences = services.getClientPreferences();
        this.routingReport = (RoutingReport) routingReport.copy();
        // The parameters come from the report as passed in, not from the copy held in
        // routingReport; the execute action writes its dates into this object.
        this.routingReportParams = routingReport.getRoutingReportParams();

        this.routingReportHeaderConfig = routingReportHeaderConfig;
        // The header receives this panel, the copied report, the label and the header config; the
        // next line binds its execute control to QosExReportAction.
        this.routingReportHeader = new RoutingReportHeader(this, services,
                this.routingReport, null, RoutingBaseReportPanel.class,
                reportLabel, this.routingReportHeaderConfig);
        this.routingReportHeader.setExecutionAction(new QosExReportAction());

        // The service may supply no IP address properties, in which case the panel simply does not
        // listen for their changes.
        ipAddressProperties = services.getIpAddressProperties();
        if (ipAddressProperties != null) {
            ipAddressProperties.addChangeListener(this);
        }

        // Registers for four general preference keys; preferenceChange is the callback that
        // receives their changes.
        preferences.addGeneralPreferencesListener(this, "useDnsLookup");
        preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.addGeneralPreferencesListener(this, "useIpMapping");
        preferences.addGeneralPreferencesListener(this, "useVsomMapping");

        // One fill column and three rows: the header row does not grow, the middle row takes all
        // spare height, and the unconstrained last row holds the legend added by
        // addLegendTablePanel.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1][]"));
        setBackground(Color.WHITE);
        // flowx,wrap keeps the header alone in the first row, so the next component added starts
        // on the second row.
        add(this.routingReportHeader.getHeaderPanel(), "flowx,wrap");
    }

    public ClientServices getServices() {
        return this.services;
    }

    /**
     * Puts the legend in cell 0 2, the third layout row. The zero preferred width lets growx size
     * it to the column, while its height is 300 pixels.
     */
    protected void addLegendTablePanel() {
        legendPanel = new JPanel();
        legendPanel.setBackground(Color.WHITE);
        legendPanel.setPreferredSize(new Dimension(0, 300));
        add(legendPanel, "cell 0 2,growx");
        legendPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow][]"));

        legendScrollPane = new JScrollPane();
        legendPanel.add(legendScrollPane, "cell 0 0,grow");

        legendTable = new JTable();
        legendTable.setFillsViewportHeight(true);
        legendScrollPane.setViewportView(legendTable);
        // Replaces the layout set a few lines earlier with one growing fill column and three
        // growing fill rows.
        legendPanel
                .setLayout(new MigLayout("", "[grow, fill]",
                        "[grow,fill][grow,fill][grow,fill]"));
        // The legend starts hidden, so building it does not change what the user sees.
        legendPanel.setVisible(false);
    }

    // rows are not reordered for this report, so the index is returned as is
    protected int convertRowIndex(int row, String colName) {
        return row;
    }

    protected void clearAll() {
    }

    public RoutingReportHeader getRoutingReportHeader() {
        return routingReportHeader;
    }

    public ClientPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
    }

    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
    }

    @Override
    public void tableChanged(TableModelEvent e) {}

    public void update(ViewEvent event) {
    }

    public void update(ModelEvent event) {
    }

    @Override
    public void setReport(RoutingReport newReport) {
    }

    @Override
    public RoutingReport getReport() {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public List<NFReportDataRow> getData() {
        return null;
    }

    @Override
    public JFreeChart getDataChart() {
        return null;
    }

    @Override
    public ReportPrintBean getPrintReport() {
        return null;
    }

    /**
     * Execute action shown in the header as "Execute Report"; it resolves the report range into
     * dates on routingReportParams.
     */
    private class QosExReportAction extends AbstractAction {

        public QosExReportAction() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // For a custom range, the start and end dates already stored in the parameters are
            // left in place.
            if (routingReportParams.getReportRange() == ReportRange.CUSTOM) {
                routingReportParams.getStartDate();
                routingReportParams.getEndDate();
            }
            else {
                // The current moment becomes the end date; the start is a clone, so setting its
                // time does not move the end.
                Date startEndDate = Calendar.getInstance().getTime();
                Date startDate = (Date) startEndDate.clone();
                long time = startEndDate.getTime();

                // Each preset subtracts its span in milliseconds from now. For example, LAST_WEEK
                // subtracts 60*60*1000*24*7 = 604,800,000 ms, which still fits in an int. Any
                // other range reaching this switch throws.
                switch (routingReportParams.getReportRange()) {
                    case LAST_HOUR:
                        startDate.setTime(time - (60 * 60 * 1000));
                        break;
                    case LAST_SIX_HOURS:
                        startDate.setTime(time - (60 * 60 * 1000 * 6));
                        break;
                    case LAST_DAY:
                        startDate.setTime(time - (60 * 60 * 1000 * 24));
                        break;
                    case LAST_WEEK:
                        startDate.setTime(time - (60 * 60 * 1000 * 24 * 7));
                        break;
                    default:
                        throw new IllegalArgumentException("Report range not specified.");
                }
                // Written back only for preset ranges, so the end date is the moment the action
                // ran.
                routingReportParams.setStartDate(startDate);
                routingReportParams.setEndDate(startEndDate);
            }
        }
    }

    @Override
    public RoutingHistoricalDto getResult() {
        return reportData;
    }
    public void clickExecuteButton(){
        // Lets code run the report through the header's executeReport without a user click.
        this.routingReportHeader.executeReport();
    }

    @Override
    public RoutingReportParams getReportParams() {
        // Answers from the header rather than from the routingReportParams field.
        return routingReportHeader.getReportParams();
    }
}
