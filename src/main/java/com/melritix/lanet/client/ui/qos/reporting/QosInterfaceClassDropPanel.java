/*
 * A Swing report panel that fetches class-drop historical chart data for one device interface and
 * direction over a time range, then shows it as two stacked chart panels, pre-policy and class
 * drop. The constructor builds the header, registers for IP address property changes, lays out a
 * four-row grid and installs the execute action on the header. Running that action fills the
 * stored result that getResult and getPrintReport read, and replaces both chart panels. close
 * unregisters the listener and releases the header and chart panels.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosInterfaceClassDropPanel  extends QosBaseReportPanel<QosReport> implements IpAddressPropertiesChangeListener {
   private static final long serialVersionUID = 1L;

   private static final Logger LOGGER = LogManager.getLogger();

   private static final String REPORT_TITLE = "Pre-Policy and Post-Policy Drops";

   private final ClientServices services;

   private final IpAddressProperties ipAddressProperties;

   private final QosReport qosReport;

   private QosReportParams qosReportParams;
   private QosReportDeviceInterfaceDirectionHeader qosReportHeader;
   /**
    * Holds the latest fetched result; it is set after every run that is not cancelled, including
    * runs whose result carries a throwable, and close does not clear it.
    */
   private QosHistoricalChartDto qosHistoricalChartDtoData;

   /**
    * Hidden until a run produces charts; each chart panel is then added as one of its action
    * listeners.
    */
   private JCheckBox cb;

   /**
    * Both chart panels stay null until a run succeeds, and again after close or a later failed
    * run.
    */
   private QosReportDataPanel prePolicyPanel;
   private QosReportDataPanel postPolicyPanel;

   public QosInterfaceClassDropPanel(ClientServices services, QosReport qosReport) {
      this.qosReport = qosReport;
      QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
      this.qosReportHeader = new QosReportDeviceInterfaceDirectionHeader(this, services, qosReport, QosInterfaceClassDropPanel.class, REPORT_TITLE, qosReportHeaderConfig);
      this.services = services;

      // The action reads and writes this params object on every run, so it also keeps the last
      // date range.
      this.qosReportParams = this.qosReport.getQosReportParams() ;

      ipAddressProperties = services.getIpAddressProperties();
      // Only registers when the services supply properties; close checks the same field before
      // unregistering.
      if (ipAddressProperties != null) {
          ipAddressProperties.addChangeListener(this);
      }

      // Build content
      setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 0][grow 50, fill][grow 50, fill]"));
      setBackground(Color.WHITE);

      add(this.qosReportHeader.getHeaderPanel(), "flowx,wrap");

      cb = new JCheckBox("Show Total Bandwidth");
      cb.setBackground(Color.white);
      cb.setSelected(true);
      cb.setVisible(false);
      add(cb, "cell 0 1");

      // The header's execute control, and clickExecuteButton through executeReport, end up running
      // this action.
      this.qosReportHeader.setExecutionAction(new QosExReportAction2());

   }

   @Override
   public ReportPrintBean getPrintReport() {
      // Returns null when no run has stored a result yet.
      if(qosHistoricalChartDtoData != null){

         List<String> tableHeaders = new ArrayList<String>();

         tableHeaders.add("Name");
         tableHeaders.add("Average");
         tableHeaders.add("Peak");

         // The print table comes only from the IN_NBAR chart; without it no print bean is made.
         QosChartDto chartDto = qosHistoricalChartDtoData.getChartMap().get(QosChartType.IN_NBAR);
         if (chartDto == null) {
            return null;
         }

         Collection<QosDatasetDto> ds = chartDto.getDatasets();
         List<List<String>> data = new ArrayList<List<String>>();

         for(QosDatasetDto dto : ds){
            List<String> cells = new ArrayList<String>();

            cells.add(dto.getName());
            // A missing one-hour average prints as "-"; for example a dataset named A with no
            // average and a max of 40 gives the row A, -, 40.
            if(dto.getOneHourAverage() == null){
               cells.add("-");
            } else {
               cells.add(dto.getOneHourAverage().toString());
            }
            cells.add(dto.getMax().toString());

            data.add(cells);
         }

         ReportPrintBean bean = new ReportPrintBean(this.qosReport, tableHeaders, data);

         return bean;
      }
      return null;
   }

   @Override
   public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
   }

   @Override
   public void close() {
      // Undoes the registration made in the constructor.
      if (ipAddressProperties != null) {
          ipAddressProperties.removeChangeListener(this);
      }

      this.qosReportHeader.close();
      if (this.postPolicyPanel != null) {
          this.postPolicyPanel.close();
      }
      if (this.prePolicyPanel != null) {
          this.prePolicyPanel.close();
      }

      // The header and params are nulled here, so the panel is not meant to run reports after
      // close.
      this.postPolicyPanel = null;
      this.prePolicyPanel = null;
      this.qosReportHeader = null;
      this.qosReportParams = null;
   }


   @Override
   public void clickExecuteButton() {
      this.qosReportHeader.executeReport();
   }


   /**
    * The execute action: gathers the header's selection, fixes the date range, fetches the data
    * under a progress window and rebuilds the charts.
    */
   private class QosExReportAction2 extends AbstractAction {

       @SuppressWarnings("synthetic-access")
       public QosExReportAction2() {
           putValue("Name", "Execute Report");
           putValue("ShortDescription", "Execute Report");
       }

       @Override
       public void actionPerformed(ActionEvent e) {
           final InterfaceDirection direction =  qosReportHeader.getDirection();
           final DeviceSerial deviceSerial =  qosReportHeader.getDeviceSerial();
           final String interfaceName = qosReportHeader.getSelectedInterface();

           final ReportRange reportRange = qosReportParams.getReportRange();
           final Date startDate;
           final Date endDate;
           // A custom range uses the stored dates; any other range ends now and starts the range's
           // duration earlier, so a one-hour duration of 3600000 ms with now at t gives start t
           // minus 3600000 and end t.
           if (reportRange == ReportRange.CUSTOM) {
               startDate = qosReportParams.getStartDate();
               endDate = qosReportParams.getEndDate();
           } else {
               startDate = services.getTimeService().getCurrentDate();
               // The end is cloned before the start is moved back, because setTime changes the
               // Date object itself; without the clone both ends would be the same object and the
               // range would be empty.
               endDate = (Date) startDate.clone();
               long time = startDate.getTime();
               startDate.setTime(time - reportRange.getDuration());
               // Writes the computed range back so the params always hold the dates actually
               // queried.
               qosReportParams.setStartDate(startDate);
               qosReportParams.setEndDate(endDate);
           }

           qosReportParams.setDirection(direction);

           qosReportHeader.getReport().getQosReportParams().setDeviceSerial(deviceSerial);
           qosReportHeader.getReport().getQosReportParams().setDeviceInterface(interfaceName);
           qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
           qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);

           // Uses the same CLASS_CLASS_DROPS chart type that createChartPanel passes to both chart
           // panels.
           final QosHistoricalChartRequest dataRequest = new QosHistoricalChartRequest(getClass().getName(), deviceSerial, interfaceName, direction, startDate, endDate, QoSHistoricalChartType.CLASS_CLASS_DROPS, null,  qosReport.getReportType());
           final QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();

           // Wrapping the call lets the progress window's cancel reach the invoker.
           Cancellable<QosHistoricalChartDto> interfaceCallable = new Cancellable<QosHistoricalChartDto>() {

               @Override
               public QosHistoricalChartDto call() {
                   return invoker.getRemote(dataRequest);
               }

               @Override
               public void cancel() {
                   invoker.cancel();
               }
           };

           try {
               // Cleared before the query and set again only after charts are shown.
               qosReportHeader.getCustomTimeLabel().setText("");

               List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
               updateReportAdvisoryFrame(advisories);

               // Blocks in a document-modal progress window until the call ends; a cancelled
               // result returns early and leaves the previous charts in place.
               QosHistoricalChartDto qosHistoricalChartDto = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
               if (qosHistoricalChartDto.isCancelled()) {
                   return;
               }
               // Errors and warnings are shown first, then the result is stored and the old charts
               // are torn down whether or not the run failed.
               QosReportUtils.handleErrorWarning(qosHistoricalChartDto, getParentWindow());
               qosHistoricalChartDtoData = qosHistoricalChartDto;
               if(prePolicyPanel != null){
                  // Removing the old listeners before closing keeps the checkbox from collecting
                  // listeners over repeated runs.
                  cb.removeActionListener(prePolicyPanel);
                  remove(prePolicyPanel);
                  prePolicyPanel.close();
                  prePolicyPanel = null;
               }
               if(postPolicyPanel != null){
                  cb.removeActionListener(postPolicyPanel);
                  remove(postPolicyPanel);
                  postPolicyPanel.close();
                  postPolicyPanel = null;
               }
               cb.setVisible(false);
               QosInterfaceClassDropPanel.this.revalidate();
               repaint();
               // A failed run ends here with no charts and the checkbox hidden.
               if (qosHistoricalChartDto.hasThrowable()) {
            	      return;
            	   }

               prePolicyPanel = createChartPanel(qosHistoricalChartDtoData, direction, QosDataType.PRE_POLICY);
               postPolicyPanel = createChartPanel(qosHistoricalChartDtoData, direction, QosDataType.CLASS_DROP);

               // Each new pair of panels starts with the checkbox selected.
               cb.setSelected(true);
               cb.setVisible(true);
               cb.addActionListener(prePolicyPanel);
               cb.addActionListener(postPolicyPanel);

               // Both panels get the same small preferred size; the grow and fill rows stretch
               // them to the space left.
               prePolicyPanel.setPreferredSize(new Dimension(200, 200));
               postPolicyPanel.setPreferredSize(new Dimension(200, 200));

               add(prePolicyPanel, "cell 0 2");
               add(postPolicyPanel, "cell 0 3");


               qosReportHeader.setCustomTimeLabel();
               QosInterfaceClassDropPanel.this.revalidate();
               repaint();
           }
           catch (Exception ex) {
               LOGGER.error("A problem occurred generating historical charts", ex);
           }
       }
   }

   @Override
   public void setReport(QosReport report) {
       // The report is fixed at construction, and getReport returns that same instance.
       throw new UnsupportedOperationException("report cannot be changed");
   }

   @Override
   public QosReport getReport() {
       return this.qosReport;
   }

   @Override
   public JFreeChart getDataChart() {
       // This panel has no single chart to return; its charts live in the two data panels.
       return null;
   }

   @Override
   public QosHistoricalChartDto getResult() {
       return qosHistoricalChartDtoData;
   }

   /**
    * Both chart panels share the same result and direction and differ only in the data type they
    * show.
    */
   private QosReportDataPanel createChartPanel(QosHistoricalChartDto ifDto, InterfaceDirection dir, QosDataType dataType) {
       return new QosReportDataPanel(QoSHistoricalChartType.CLASS_CLASS_DROPS, ifDto, dir, dataType, services);
   }

   public QosReportDeviceInterfaceDirectionHeader getQosReportHeader() {
      return qosReportHeader;
   }
}
