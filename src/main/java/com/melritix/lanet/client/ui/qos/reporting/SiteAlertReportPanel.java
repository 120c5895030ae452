/*
 * Runs the site alert QoS query over a time range and lists the returned entries in a tagged
 * interface table whose rows respond to mouse events. The report header gets an execute action at
 * construction. Each time it runs, it resolves the dates, stores them in the params, and runs a
 * QosCancellable inside a progress window. The returned pair fills the table and is kept as result
 * and optionsManager for printing and export. A cancel flag shared with the cancellable controls
 * table visibility and error reporting after a run.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.qos.SiteAlertMouseListener;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.report.FlexReportResult;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;
import com.melritix.lanet.remote.dashboard.combined.SystemFlexEntryUtils;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class SiteAlertReportPanel extends QosBaseReportPanel<QosReport> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Taken from the report type. It is used for the header title and the error dialog.
   */
  private static final String REPORT_TITLE = QosReportType.SITE_ALERT.getDisplayName();

  private final ClientServices services;

  private QosReport qosReport;
  private QosReportParams qosReportParams;
  private QosFlexSearchReportHeader qosReportHeader;

  /**
   * Written by QosCancellable.cancel and cleared by the execute action at the start and end of a
   * run.
   */
  private boolean cancel = false;

  private QosTaggedInterfaceTable tablePanel;
  /**
   * Holds the entries of the last completed run; null until one completes and again after a
   * failure.
   */
  private List<FlexDataEntry> result;
  private FlexFlowOptionsManager optionsManager;

  public SiteAlertReportPanel(ClientServices services, QosReport qosReport) {
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(qosReport);

    this.services = services;
    this.qosReport = qosReport;

    this.qosReportParams = this.qosReport.getQosReportParams();

    QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();

    this.qosReportHeader = new QosFlexSearchReportHeader(services, qosReport, null, REPORT_TITLE,
        qosReportHeaderConfig);
    this.tablePanel = new QosTaggedInterfaceTable(services);
    // Table rows react to mouse events through a listener built from the client services.
    this.tablePanel.addTableMouseListener(new SiteAlertMouseListener(services));
    this.tablePanel.setVisible(true);

    // A single filling column; the header row stays fixed and the table row grows.
    setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
    setBackground(Color.WHITE);
    add(this.qosReportHeader.getHeaderPanel(), "flowx,wrap");
    add(this.tablePanel, "cell 0 1, growy");

    this.qosReportHeader.setExecutionAction(new QosExReportAction());
  }

  @Override
  public void setReport(QosReport report) {
    // The report is fixed at construction because the header and params are derived from it.
    throw new UnsupportedOperationException("report cannot be changed");
  }

  @Override
  public QosReport getReport() {
    return qosReport;
  }

  @Override
  public void close() {
    // The header gets closed, then references are cleared, so getReport returns null afterwards.
    if (this.qosReportHeader != null) {
      this.qosReportHeader.close();
    }
    this.tablePanel = null;
    this.qosReport = null;
    this.qosReportHeader = null;
    this.qosReportParams = null;
  }

  @Override
  public JFreeChart getDataChart() {
    return null;
  }

  @Override
  public ReportPrintBean getPrintReport() {
    // No print output until a run has produced data.
    if (result == null) {
      return null;
    }

    List<String> headers = new ArrayList<>();
    headers.addAll(tablePanel.getFlexTableModel().getColumnNames());

    List<List<String>> rows = new ArrayList<>();
    // Builds one list of cell strings per table row; 4 rows by 5 columns yields 4 lists of 5
    // strings.
    for (int i = 0; i < tablePanel.getFlexTableModel().getRowCount(); i++) {
      List<String> col = new ArrayList<>();
      for (int j = 0; j < tablePanel.getFlexTableModel().getColumnCount(); j++) {
        col.add(tablePanel.getFlexTableModel().getStringValueAt(i, j));
      }
      rows.add(col);
    }

    return new ReportPrintBean(qosReport, headers, rows);
  }

  @Override
  public QosHistoricalChartDto getResult() {
    return null;
  }

  public FlexReportResult getFlexResult() {

    // Returns a value only when both parts of a run are present.
    if (result != null && optionsManager != null) {
      return new FlexReportResult(result, optionsManager);
    }
    return null;
  }

  @Override
  public void clickExecuteButton() {
    qosReportHeader.executeReport();
  }

  private class QosExReportAction extends AbstractAction {
    public QosExReportAction() {
      putValue(Action.NAME, "Execute Report");
      putValue(Action.SHORT_DESCRIPTION, "Execute Report");
    }

    public void actionPerformed(ActionEvent e) {
      // Reset so printing and export see nothing while this run is in progress.
      result = null;
      cancel = false;
      ReportRange reportRange = qosReportParams.getReportRange();
      Date startDate;
      Date endDate;

      // A CUSTOM range keeps the user's dates. Every other range is measured back from the current
      // time.
      if (reportRange == ReportRange.CUSTOM) {
        startDate = qosReportParams.getStartDate();
        endDate = qosReportParams.getEndDate();
      } else {
        startDate = services.getTimeService().getCurrentDate();
        // The clone lets startDate be shifted without moving endDate.
        endDate = (Date) startDate.clone();
        long time = startDate.getTime();

        // For a 24-hour range (86,400,000 ms) at time T, the start becomes T minus 86,400,000 and
        // the end stays T.
        startDate.setTime(time - reportRange.getDuration());
        qosReportParams.setStartDate(startDate);
        qosReportParams.setEndDate(endDate);
      }

      // Input direction is set on every run, before the table configuration reads these params.
      qosReportParams.setDirection(InterfaceDirection.INPUT);

      qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
      qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

      final QosQueryEngine invoker = services.getQosQueryEngine();
      final QosQueryEngineAsync invokerAsync = services.getQosQueryEngineAsync();
      Cancellable<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> interfaceCallable = new QosCancellable(
          invoker, invokerAsync, startDate.getTime(), endDate.getTime(),
          qosReportHeader.getReport().getQosReportParams().getTags());

      try {
        qosReportHeader.clearCustomTimeLabel();
        // Pre-query advisories from the node manager are shown ahead of the query.
        List<ReportAdvisory> advisories = ReportUtils
            .generatePrequeryReportAdvisories(services.getNodeManager());

        updateReportAdvisoryFrame(advisories);

        // Runs the query behind a document-modal progress window.
        final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> returnValue =
            UiUtils.runWithFlexibleModalityProgressWindow(
                interfaceCallable, getParentWindow(),
                "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
        DashboardTableConfiguration dashboardTableConfiguration =
            ReportUtils2.getTableConfig(QosReportType.SITE_ALERT, qosReportParams, false);

        // Stored first. If the table update below throws, this stays set while result stays null.
        optionsManager = returnValue.getSecond();

        List<SystemFlexEntry> sysEntries =
            SystemFlexEntryUtils.createSystemFlexEntry(returnValue.getFirst());
        tablePanel.updateFlexTable(sysEntries, dashboardTableConfiguration,
            returnValue.getSecond());

        if (tablePanel != null) {
          tablePanel.getFlexTableModel().setDataStartTime(startDate.getTime());
          tablePanel.getFlexTableModel().setDataEndTime(endDate.getTime());
          tablePanel.getFlexTableModel()
              .setFieldNameMap(dashboardTableConfiguration.getDisplayNames());
        }
        result = returnValue.getFirst();

        // If the user cancelled but the query still returned, the table is hidden. The flag is
        // then cleared.
        if (cancel) {
          tablePanel.setVisible(false);
        } else {
          tablePanel.setVisible(true);
        }
        cancel = false;

        qosReportHeader.setCustomTimeLabel();
      } catch (Exception ex) {
        LOGGER.error("A problem occurred generating historical charts", ex);
        tablePanel.setVisible(false);
        if (!cancel) {
          JOptionPane.showMessageDialog(SiteAlertReportPanel.this,
              "A problem occurred generating the report.", REPORT_TITLE,
              JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }



  /**
   * A single site alert query that can be cancelled through the id it creates at the start of
   * call.
   */
  public class QosCancellable
      implements Cancellable<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {
    private QosQueryEngine qosService;
    private long startDate;
    private long endDate;
    /**
     * Volatile makes the id set in call visible to whichever thread invokes cancel.
     */
    private volatile String id;
    private QosQueryEngineAsync qosServiceAsync;

    public QosCancellable(QosQueryEngine qosService, QosQueryEngineAsync qosServiceAsync,
        long startDate, long endDate, Set<EntityTag> tags) {
      this.qosService = qosService;
      this.qosServiceAsync = qosServiceAsync;
      this.startDate = startDate;
      this.endDate = endDate;
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> call() throws Exception {
      // Creating the id first lets cancel target the running request.
      id = qosService.generateId();
      return qosService.getReportDeviceData(QosReportType.SITE_ALERT, id, null, startDate, endDate);
    }

    @Override
    public void cancel() {
      // The flag is set in any case. The server request is cancelled only when call has already
      // produced an id.
      cancel = true;
      if (id != null) {
        qosServiceAsync.cancelRequest(id, null);
      }
    }
  }

}
