/*
 * Swing report panel that queries the history of bandwidth and utilization for one device
 * interface and shows the input and output series in a comparison chart. The header's execute
 * action works out the date range and builds a title from the interface description and
 * capacities. It then runs the remote query under a modal progress window, caches the result and
 * writes the dates back into the report params. makePanel builds the chart from that result, and
 * refeshPanel rebuilds it from the cache. getPrintReport turns the cached result into table rows,
 * picking columns by the header's view toggle.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.InterfaceCapacityRenderer;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class InterfaceBandwidthUtilizationReportPanel extends QosBaseReportPanel<QosReport> {
	private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();
    
	private static final String REPORT_TITLE = QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName();

	private final ClientServices services;
    /**
     * Fixed for the panel's lifetime; setReport refuses any replacement.
     */
    private final QosReport qosReport;
    
    /**
     * Taken from qosReport and updated by each successful run. close sets it to null, and the
     * execute action then returns at once.
     */
    private QosReportParams qosReportParams;
	private QosReportInterfaceUtilizationCustomHeader qosReportHeader;

	/**
	 * Result of the last successful run. It stays null until then, so getPrintReport returns null
	 * and refeshPanel does nothing.
	 */
	private QosHistoricalChartDto cachedQosHistoricalChartDto;
	private String cachedChartTitle;
	/**
	 * Stored alongside the cached result and title so a refresh draws with the capacity state of
	 * the run that produced the data.
	 */
	private boolean hasCapacity;
	
	/**
	 * The chart panel currently shown. makePanel removes it and puts a new one in its place.
	 */
	private ComparisonReportDataPanel combinedReportDataPanel;

	public InterfaceBandwidthUtilizationReportPanel(ClientServices services, QosReport qosReport) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);
        
        this.services = services;
        this.qosReport = qosReport;
        
        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();
    	// The header supplies the device, interface, bin duration and bandwidth/utilization toggle
    	// that execution and export read.
    	qosReportHeader = new QosReportInterfaceUtilizationCustomHeader(this, services, qosReport, InterfaceBandwidthUtilizationReportPanel.class, REPORT_TITLE, qosReportHeaderConfig); 
                
        qosReportParams = this.qosReport.getQosReportParams();
        
        // One column that fills the width. The header row does not grow, and the two lower rows
        // share the extra height; makePanel places the chart in cell 0 1.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 50, fill][grow 50, fill]"));
        setBackground(Color.WHITE);
        
        // Add to layout
        add(qosReportHeader.getHeaderPanel(), "flowx,wrap");
        
        // The header's execute control runs this action; clickExecuteButton reaches the same
        // action through the header.
        qosReportHeader.setExecutionAction(new QosExReportAction2());
	}

    @Override
    public ReportPrintBean getPrintReport() {
    	
        if(cachedQosHistoricalChartDto != null) {

        	List<QosChartDto> chartDtosToExport = new ArrayList<>();
        	String units = null;
        	
            // The header toggle picks four charts, and the order added here becomes the order of
            // the value columns.
            if(qosReportHeader.isViewBandwidth()) {
            	
            	// Bandwidth
            	
            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_BANDWIDTH));
            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_BANDWIDTH) );

            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_BANDWIDTH) );
            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_BANDWIDTH) );
            	
            	units = "Kbps";
            	
            } else {
            	
            	// Utilization
            	
            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_UTILIZATION));
            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_UTILIZATION) );

            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.IN_INTERFACE_PEAK_UTILIZATION) );
            	chartDtosToExport.add( cachedQosHistoricalChartDto.getChartMap().get(QosChartType.OUT_INTERFACE_PEAK_UTILIZATION) );
            	
            	units = "%";
            } 
            
            List<QosDatasetDto> datasetsToExport = new ArrayList<>();
            
        	for (QosChartDto qosChartDto : chartDtosToExport) {
            	
        		// Each chart gives one dataset, and so one value column.
        		datasetsToExport.add(qosChartDto.getInterfaceBw());
            	
            }
        	
        	// Table headers
            
            List<String> tableHeaders = new ArrayList<>();
            tableHeaders.add("Time");
        	tableHeaders.add("Router");
        	tableHeaders.add("Interface");
        	
        	for (QosDatasetDto qosDatasetDto : datasetsToExport) {
            	String name = qosDatasetDto.getName();
        		// For example, a dataset named "In" in bandwidth view becomes the column "In -
        		// Kbps".
        		String nameWithUnits = String.format("%s - %s",name,units);
        		tableHeaders.add(nameWithUnits);
            }
        		
        	// Table data
            // Time, Device, Interface, Dataset1, Dataset2, DatasetN
        	//
        	// All time values should be unique
        	// Each time value could have multiple datasets with values for that time. 
        	//   -> Each row could have 1..N values. So we must pseudo generate rows. 
        	// We have a time, device, interface. And a series of pairs of y values
            
        	// Add all time values
        	
			Set<Long> timeValues = new HashSet<>();
	        // Keyed by dataset name; maps each timestamp to that series' y values in arrival
	        // order.
	        Map<String,Map<Long,List<Object>>> seriesToTimeToValueMap = new HashMap<>();
	        // Holds, for each timestamp, the most points any single series has at it, which is the
	        // number of rows that time needs.
	        Map<Long,Integer> entriesPerTime = new HashMap<>();
	        
			for (QosDatasetDto qosDatasetDto : datasetsToExport) {
            	String seriesName = qosDatasetDto.getName();
            	Map<Long,List<Object>> timeToValuesMap = new HashMap<>();
            	
            	// Lookup each time value.
            	Collection<DataPointDto> dataPoints = qosDatasetDto.getDataPoints();
            	for (DataPointDto dataPointDto : dataPoints) {
					Number xValue = dataPointDto.getX();
					Object yValue = dataPointDto.getY();
					// Points without an x value are skipped and never produce a row.
					if (xValue != null) {
						long time = xValue.longValue();
						timeValues.add(time);
						
						if( ! timeToValuesMap.containsKey(time)) {
							timeToValuesMap.put(time, new ArrayList<>());
						}
						
						// size()+1 is this series' count at the time after the add below. For
						// example, if series A has two points at t=1000 and series B has one, the
						// entry ends at 2, so t=1000 gets two rows.
						entriesPerTime.merge(time, timeToValuesMap.get(time).size()+1, Integer::max);
						
						timeToValuesMap.get(time).add(yValue);
					}
				}
            	
            	seriesToTimeToValueMap.put(seriesName, timeToValuesMap);
            }
        	
			// Sort our time values in ascending order
        	List<Long> sortedTimeValues = new ArrayList<>(timeValues);
        	// Rows come out in ascending time order.
        	Collections.sort(sortedTimeValues);
        	
        	String deviceName = qosReportParams.getDeviceName();
        	String deviceInterface = qosReportParams.getDeviceInterface();
        	
        	// Pseudo generate rows
            List<List<String>> data = new ArrayList<>();
        	for (Long time : sortedTimeValues) {
        		
        		// Every timestamp in the sorted list was merged above, so this lookup is never
        		// missing and is at least 1.
        		int entryCount = entriesPerTime.get(time);
        		
        		// rowIndex picks the nth value at this time from each series. In the example
        		// above, row 1 holds A's second value and an empty cell for B.
        		for (int rowIndex = 0; rowIndex < entryCount; rowIndex++) {

        			List<String> rowValues = new ArrayList<>();
        			
        			String formattedDateTime = NFResources.getFormattedDateTime(time.longValue());
        			rowValues.add(formattedDateTime);
        			rowValues.add(deviceName);
        			rowValues.add(deviceInterface);
        			
                	// For each data set
                	for (QosDatasetDto qosDatasetDto : datasetsToExport) {
                    	String seriesName = qosDatasetDto.getName();

                    	Map<Long,List<Object>> timeValuesMap = seriesToTimeToValueMap.get(seriesName);
                    	// A series with no point at this time, or fewer points than rowIndex
                    	// needs, gets an empty cell, so every row keeps the same column count as
                    	// the headers.
                    	if(timeValuesMap.containsKey(time) ) {
                        	List<Object> values = timeValuesMap.get(time);
                        	if(values!=null) {
                            	if( rowIndex < values.size() ){
                            		Object value = values.get(rowIndex);
                                	rowValues.add( value == null ? "" : value.toString() );
                            	} else {
                            		rowValues.add( "" );
                            		LOGGER.debug("Filling Y value for {} at time {}",seriesName, time);
                            	}
                        	} else {
                        		rowValues.add( "" );
                        		LOGGER.debug("Null Y value for {} at time {}",seriesName, time);
                        	}
                        	
                    	} else {
                    		rowValues.add( "" );
                    		LOGGER.debug("Missing Y value for {} at time {}",seriesName, time);
                    	}
                    		
                	}
                	
                	data.add(rowValues);
        		}
        		
        		
        		
        	}
        	
            ReportPrintBean bean = new ReportPrintBean(qosReport, tableHeaders, data);
            bean.setExportReportName(false);
            return bean;
        }
        return null;
    }

    @Override
    public void close() {
        // The null check lets close run more than once; the execute action then does nothing
        // because the params are cleared.
        if(qosReportHeader != null) {
        	qosReportHeader.close();
        	qosReportHeader = null;
        }

        qosReportParams = null;
    }

    @Override
    public void setReport(QosReport report) {
    	// The panel is bound to the report given at construction.
    	throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
    	return qosReport;
    }

    private class QosExReportAction2 extends AbstractAction {
        public QosExReportAction2() {
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
        	
        	// Runs after close do nothing.
        	if(qosReportParams==null) return;
        	
        	// The request carries INPUT, but makePanel draws both input and output from the one
        	// result.
        	InterfaceDirection direction = InterfaceDirection.INPUT;

        	Date startDate;
			Date endDate;

			ReportRange reportRange = qosReportParams.getReportRange();
			
        	// Relative ranges are recomputed on every execution so they always end at the current
        	// time. For example, now = 10,000,000 ms and a duration of 3,600,000 ms gives start
        	// 6,400,000 and end 10,000,000. The computed dates are written back into the params once
        	// the run succeeds.
        	if(reportRange == ReportRange.CUSTOM) {
        		startDate = qosReportParams.getStartDate();
        		endDate = qosReportParams.getEndDate();
        	} else {
				startDate = services.getTimeService().getCurrentDate();
				// The end date is a separate copy, so moving the start back does not change it.
				endDate = (Date) startDate.clone();
                long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
        	}
        	
        	DeviceSerial deviceSerial = qosReportHeader.getDeviceSerial();
        	String interfaceName = qosReportHeader.getSelectedInterface();
        	ManualBinDuration manualBinDuration = qosReportHeader.getManualBinDuration();
        	
        	// A missing selection is sent as an empty interface name for the lookup, the capacity
        	// query and the request.
        	if(interfaceName==null) interfaceName = "";
        	
        	String description = null;
        	
        	// Get description
        	InterfaceMonitorModel interfaceMonitorModel = services.getHierarchyMonitorModel().getInterface(deviceSerial, interfaceName);
        	if(interfaceMonitorModel != null) {
        		description = interfaceMonitorModel.getDescription();
        	}
        	
        	// Capacity display string
        	String inputCapacityDisplayString = null;
        	// True if either direction has a capacity. makePanel uses it to show the
        	// no-utilization label, and the field keeps it once the run succeeds.
        	boolean hasCapacity = false;
    		// TODO Check if we can include these properties in the query results	        		
            InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            // Input capacity
            Long inputCapacity = services.getCapacityService().getInputCapacityInKbps(interfaceEntityId);
            if(inputCapacity != null){
            	inputCapacityDisplayString = InterfaceCapacityRenderer.displayFormat(inputCapacity);
            	hasCapacity = true;
            }
            // Output capacity
            String outputCapacityDisplayString = null;
            Long outputCapacity = services.getCapacityService().getOutputCapacityInKbps(interfaceEntityId);
            if(outputCapacity != null) {
            	outputCapacityDisplayString = InterfaceCapacityRenderer.displayFormat(outputCapacity);
            	hasCapacity = true;
            }

            // Traced: with both capacities the title is "Interface: X - desc - IN / OUT". With
            // only the output capacity it becomes "Interface: X - desc -  / OUT", because the
            // separators depend on either capacity while each value depends on its own.
            StringBuilder chartLabelBuilder = new StringBuilder();
            
        	chartLabelBuilder.append("Interface: ").append(interfaceName);

        	// Check if description is valid
        	if(description != null && !description.isEmpty()){
        		chartLabelBuilder.append(" - ").append(description);
        	}

        	// Separate interface from capacity if any capacity is available
        	if(isValidCapacityString(inputCapacityDisplayString) || isValidCapacityString(outputCapacityDisplayString)){
        		chartLabelBuilder.append(" - ");
        	}
        	
        	// If input capacity valid, append
        	if(isValidCapacityString(inputCapacityDisplayString)) {
        		chartLabelBuilder.append(inputCapacityDisplayString);
        	}
        	
        	// If any capacity is valid, place input/output separator
        	if(isValidCapacityString(inputCapacityDisplayString) || isValidCapacityString(outputCapacityDisplayString)) {
        		chartLabelBuilder.append(" / ");
        	}

        	// If output capacity valid, append
        	if(isValidCapacityString(outputCapacityDisplayString)) {
        		chartLabelBuilder.append(outputCapacityDisplayString);
        	}
        	
        	// Our full chart title
        	String chartTitle = chartLabelBuilder.toString();
        	
            final QosHistoricalChartRequest dataRequest = new QosHistoricalChartRequest(
            		this.getClass().getName(), 
                    deviceSerial, 
                    interfaceName, 
                    direction, 
                    startDate, 
                    endDate, 
                    manualBinDuration, 
                    QoSHistoricalChartType.INTERFACE_BANDWIDTH, 
                    null, 
                    qosReport.getReportType());

            final QoSSyncServiceInvoker invoker = services.getQosController().getInvoker();

            // Wraps the remote call so the progress window can run it, and cancel() forwards to
            // the invoker to abort it.
            final Cancellable<QosHistoricalChartDto> interfaceCallable = new Cancellable<QosHistoricalChartDto>() {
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
            	// Cleared before the run; makePanel sets the label again after a successful run.
            	qosReportHeader.getCustomTimeLabel().setText("");
            	
    			// Advisories go to the parent window before the query starts, as far as
    			// updateReportAdvisoryFrame can reach it.
    			List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
    			updateReportAdvisoryFrame(advisories);

    			// Blocks behind a document-modal progress window until the call returns or is
    			// cancelled.
    			final QosHistoricalChartDto qosHistoricalChartDto = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable, getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);

                // A cancelled or failed run returns before the caches and params change, so the
                // previous chart and export data remain.
                if(qosHistoricalChartDto.isCancelled()) {
                    return;
                }

                // Any error or warning is shown to the user before the failure check below.
                QosReportUtils.handleErrorWarning(qosHistoricalChartDto, getParentWindow());

                if(qosHistoricalChartDto.hasThrowable()) {
                    return;
                }
                
                // The result, title and capacity flag are stored together, so refreshes and
                // exports match the same run.
                cachedQosHistoricalChartDto = qosHistoricalChartDto;
                cachedChartTitle = chartTitle;
                InterfaceBandwidthUtilizationReportPanel.this.hasCapacity = hasCapacity;
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
                qosReportParams.setDeviceSerial(deviceSerial);
                qosReportParams.setDeviceInterface(interfaceName);

                // Make sure our report header is also up to date
                qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
                qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);
				
				makePanel(qosHistoricalChartDto, chartTitle, hasCapacity);
				
            } catch (Exception ex) {
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
        }
	
    }
    
    /**
     * Returns true if capacity string valid (not null or empty)
     */
    private boolean isValidCapacityString(String capacityDisplayString) {
		return capacityDisplayString != null && !capacityDisplayString.isEmpty();
	}

	/**
	 * Redraws from the cached result without a new query; before the first successful run it does
	 * nothing.
	 */
	public void refeshPanel() {
    	if(cachedQosHistoricalChartDto != null && cachedChartTitle != null) {
    		makePanel(cachedQosHistoricalChartDto, cachedChartTitle, hasCapacity);
    	}
	}
    
	private void makePanel(final QosHistoricalChartDto qosHistoricalChartDto, String chartTitle, boolean hasCapacity) {

		// Removing the old panel first keeps one chart in the layout cell.
		if(combinedReportDataPanel!=null) remove(combinedReportDataPanel);
		
        ComparisonReportParams params = new ComparisonReportParams();
        // The dates come from the params, which the last successful execution filled in, including recomputed
        // relative ranges.
        params.setStartDate(qosReportParams.getStartDate());
        params.setEndDate(qosReportParams.getEndDate());
        
    	// The header toggle picks whether bandwidth or utilization is drawn.
    	QosDataType qosDataType = QosDataType.INTERFACE_BANDWIDTH;
    	
    	if(!qosReportHeader.isViewBandwidth()) {
    		qosDataType = QosDataType.INTERFACE_UTILIZATION;
    	}
        
		String label = null;
		
		// The explanation appears only in utilization view, and only when neither direction has a
		// capacity.
		if(!hasCapacity && !qosReportHeader.isViewBandwidth()) {
			label = "No utilization data is avaialble because capacity is not defined for this interface.";
		}
    	
		// The same result is passed for both sides, paired with INPUT and OUTPUT, so one query
		// fills both directions.
		combinedReportDataPanel = new ComparisonReportDataPanel(
				chartTitle, 
				label, 
    			qosHistoricalChartDto,
    			qosHistoricalChartDto,
    			InterfaceDirection.INPUT,
    			InterfaceDirection.OUTPUT,
    			qosDataType,
    			params, 
    			QoSHistoricalChartType.INTERFACE_BANDWIDTH,
    			services);
		
        // A small preferred size lets the growing layout row decide the chart's real size.
        combinedReportDataPanel.setPreferredSize(new Dimension(200, 200));
		add(combinedReportDataPanel, "cell 0 1");

		qosReportHeader.setCustomTimeLabel();
		
        // The container has to be laid out again after a child is removed and added, or the new
        // chart may not appear.
        revalidate();
        this.repaint();
	}

	@Override
	public QosHistoricalChartDto getResult() {
		// Null until an execution succeeds.
		return cachedQosHistoricalChartDto;
	}

	@Override
	public JFreeChart getDataChart() {
		// The chart lives inside ComparisonReportDataPanel, so no single chart is returned here.
		return null;
	}

	@Override
	public void clickExecuteButton() {
		qosReportHeader.executeReport();
		
	}
    
}
