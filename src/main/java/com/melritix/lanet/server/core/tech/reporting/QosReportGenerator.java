package com.melritix.lanet.server.core.tech.reporting;

import com.google.gson.Gson;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.qos.report.QosSiteReportTemplater;
import com.melritix.lanet.client.ui.qos.reporting.B64ImgReplacedElementFactory;
import com.melritix.lanet.common.core.qos.report.QosTopNReportTemplater;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosSortBy;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportTemplater;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportType;
import com.melritix.lanet.commons.core.qos.report.CpuMemoryReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosAbstractReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosFlexTableReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.report.QosTemplater;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.server.web.ReportResource;
import com.lowagie.text.DocumentException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class QosReportGenerator {
	// logger
	private final static Logger LOGGER = LogManager.getLogger();

	private HistoricalDeviceInfoService historicalDeviceInfoService;
	
	public QosReportGenerator() {
		// do nothing;
	}
	
	public QosReportGenerator(HistoricalDeviceInfoService historicalDeviceInfoService) {
		ValidationUtils.checkNull(historicalDeviceInfoService);
		this.historicalDeviceInfoService = historicalDeviceInfoService;
	}
	
	public String generateReport(String templateName, QosTemplater templater, File outputDir, boolean isServerReport) {
		
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
		
		Map<String, Object> data = new HashMap<String, Object>();
		QosReport report = templater.getReport();
		
		//Set the custom name of the report
		String reportName = report.getName();
		data.put("reportCustomName", reportName);
		data.put("reportUrl", ReportResource.getReportUrl(outputDir));
		
		boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
		data.put("pdfReportName", outputDir.getName());
		
		data.put("reportName", report.getReportType().getDisplayName());
		data.put("deviceName", "N/A");
		data.put("flexSearchString", "N/A");
		
		QosReportParams params = report.getQosReportParams();
		
		
		if(isServerReport){
			data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
			data.put("timePeriod", report.getReportRange().getDisplayName());
		}else{
			data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
			data.put("timePeriod", report.getReportRange().getDisplayName());
		}
		String deviceName = this.getDeviceName(params.getDeviceSerial());
		String ipAddress = this.getDeviceAddress(params.getDeviceSerial());
		
		data.put("absolutePath", "");
		if(isServerReport){
			data.put("absolutePath", "/");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(isWeeklyReport ? report.getEndDate() : report.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			data.put("reportDay", year + "/" + month + "/" + day);
		}
		
		if(templater instanceof QosSiteReportTemplater){
			QosReportParams parameters = report.getQosReportParams();
			data.put("isWan", parameters == null ? false : parameters.isExcludeDefaultClass());
			data.put("reportType", report.getReportType());
			data.put("destination", params.getDestination());
			data.put("direction", params.getDirection() == InterfaceDirection.INPUT? "Inbound" : "Outbound");
			data.put("timeSeriesData", templater.getTimeSeriesJson());
			data.put("aggregateData", templater.getTimeSeriesJson());
			
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			Gson gson = new Gson();
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortByDisplayName", this.getSortBy(report.getReportType(), params.getDirection()));
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_destination_js.ftl");
			data.put("body_template", "qos/qos-destination-report-body.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());
			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
		}
		else if(templater instanceof QosTopNReportTemplater){
			
			data.put("reportType", report.getReportType());
			data.put("ipAddress", ipAddress);
			data.put("deviceName", deviceName);
			
			
			if(params.getDirection()==null || QosReportType.TOP_N_MEMORY_USAGE.equals(report.getReportType()) || QosReportType.TOP_N_CPU_USAGE.equals(report.getReportType())){
				data.put("direction", "N/A");
			}
			else{
				data.put("direction", params.getDirection().getDisplayName());
			}
			
			if(deviceName.equals("All Devices")){
				data.put("flexSearchString", StringEscapeUtils.escapeHtml(params.getFlexSearchString()));
			}
			if(params.getClassQueryType()!=null){
				data.put("policy", params.getClassQueryType().getDisplayName());
			}else{
				data.put("policy", "N/A");
			}
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			Gson gson = new Gson();
			
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortByDisplayName", this.getSortBy(report.getReportType(), params.getDirection()));
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_topn_js.ftl");
			data.put("body_template", "qos/qos-topn-report-body.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
			
		}
		else if(templater instanceof ComparisonReportTemplater){
			
			ComparisonReportParams comparisonParams = (ComparisonReportParams) params;
			ComparisonReportType comparisonType = comparisonParams.getComparisonType();
			
			switch (comparisonType) {
			case DEVICE_COMPARISON:
				switch (report.getReportType()) {
				case DEVICE_INTERFACE_BW_COMPARISON:
					String hostName = getDeviceName(comparisonParams.getComparisonDeviceSerial());
					data.put("reportType", report.getReportType());
					data.put("deviceName", deviceName);
					data.put("ipAddress", ipAddress);
					data.put("interfaces", params.getDeviceInterface());
					data.put("direction", params.getDirection());
					data.put("deviceName2", hostName);
					data.put("interfaces2", ((ComparisonReportParams)params).getComparisonDeviceInterface());
					data.put("direction2", ((ComparisonReportParams)params).getComparisonDirection());
					data.put("timeSeriesData", templater.getTimeSeriesJson());
					data.put("timeSeriesData2", templater.getTimeSeriesJson2());
					data.put("aggregateData", templater.getTimeSeriesJson());
					
					data.put("tableHeaders", templater.getHeaders());
					List<List<String>> rows = templater.getRows();
					Gson gson = new Gson();
					int pageRowCount = 10;
					data.put("pageRowCount", pageRowCount);
					if(rows.size()>200){
						data.put("tableData", gson.toJson(rows.subList(0, 200)));
						data.put("pageCount", 20);
					}else{
						data.put("tableData", gson.toJson(rows));
						int pageCount = rows.size()/pageRowCount;
						int pageRemainder = rows.size()%pageRowCount;
						if(pageRemainder>0){
							pageCount++;
						}
						data.put("pageCount", pageCount);
					}
					
					
					if(rows.isEmpty()){
						data.put("hasData", false);
					}else{
						data.put("hasData", true);
					}
					
					data.put("chartType", params.getChartType());
					data.put("sortByDisplayName", this.getSortBy(report.getReportType(), params.getDirection()));
					data.put("sortBy", report.getName());
					data.put("js_template", "qos/js/comparison_qos_js.ftl");
					data.put("optionSeries", "lines : { show: true }");
					data.put("body_template", "qos/comparison-qos-report-body.ftl");
					data.put("isServerReport", isServerReport);
					data.put("enterprise", false);
					data.put("versionString", LanetAppVersionUtils.createVersionString());
					
					
					try {
						CharArrayWriter out = new CharArrayWriter();
						freeMarkerConfig.setClassForTemplateLoading(QosReportGenerator.class, "templates");
						Template template = freeMarkerConfig.getTemplate(templateName);
						template.process(data, out);
						out.close();
						String htmlString = new String(out.toCharArray());
						outputDir.mkdirs();
						ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
						LOGGER.info("Finished generating report at: "+outputDir.getPath());
						try {
							File file1 = new File(outputDir,"chart_printable.png");
							ImageIO.write(draw(templater.getChart(), 680, 220), "png", file1);
						} catch (FileNotFoundException ex) {
							LOGGER.error("", ex);
						} catch (IOException ex) {
							LOGGER.error("", ex);
						}
						return htmlString;
					} catch (TemplateException e) {
						LOGGER.error("Failed to generate the report from the freemarker template.", e);
						return null;
					} catch (IOException e){
						LOGGER.error("Failed to write the topology image to file.", e);
						return null;
					} 
				default:
					hostName = getDeviceName(comparisonParams.getComparisonDeviceSerial());
					data.put("reportType", report.getReportType());
					data.put("deviceName", deviceName);
					data.put("ipAddress", ipAddress);
					data.put("interfaces", params.getDeviceInterface());
					data.put("policy", ((ComparisonReportTemplater)templater).getPolicyName());
					data.put("policy2", ((ComparisonReportTemplater)templater).getComparisonPolicyName());
					data.put("direction", params.getDirection());
					data.put("deviceName2", hostName);
					data.put("interfaces2", ((ComparisonReportParams) params).getComparisonDeviceInterface());
					data.put("direction2", ((ComparisonReportParams) params).getComparisonDirection());
					data.put("timeSeriesData", templater.getTimeSeriesJson());
					data.put("timeSeriesData2", templater.getTimeSeriesJson2());
					data.put("aggregateData", templater.getTimeSeriesJson());
					
					data.put("tableHeaders", templater.getHeaders());
					rows = templater.getRows();
					data.put("tableHeaders2", templater.getHeaders());
					List<List<String>> rows2 = templater.getRows2();
					gson = new Gson();
					pageRowCount = 10;
					data.put("pageRowCount", pageRowCount);
					if(rows.size()>200){
						data.put("tableData", gson.toJson(rows.subList(0, 200)));
						data.put("pageCount", 20);
						data.put("tableData2", gson.toJson(rows2.subList(0, Math.min(200, rows2.size()))));
					}else{
						data.put("tableData", gson.toJson(rows));
						data.put("tableData2", gson.toJson(rows2));
						int pageCount = rows.size()/pageRowCount;
						int pageRemainder = rows.size()%pageRowCount;
						if(pageRemainder>0){
							pageCount++;
						}
						data.put("pageCount", pageCount);
					}
					
					
					if(rows.isEmpty() && rows2.isEmpty()){
						data.put("hasData", false);
					}else{
						data.put("hasData", true);
					}
					
					data.put("chartType", params.getChartType());
					data.put("sortByDisplayName", this.getSortBy(report.getReportType(), params.getDirection()));
					data.put("sortBy", report.getName());
					data.put("js_template", "qos/js/qos_js.ftl");
					data.put("optionSeries", "stack: true, lines : { show: true, lineWidth: 0, fill: true }");
					data.put("body_template", "qos/comparison-standard-qos-report-body.ftl");
					data.put("isServerReport", isServerReport);
					data.put("enterprise", false);
					data.put("hasBottomChart", false);
					data.put("versionString", LanetAppVersionUtils.createVersionString());
					
					
					try {
						CharArrayWriter out = new CharArrayWriter();
						Template template = freeMarkerConfig.getTemplate(templateName);
						template.process(data, out);
						out.close();
						String htmlString = new String(out.toCharArray());
						outputDir.mkdirs();
						ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
						LOGGER.info("Finished generating report at: "+outputDir.getPath());
						return htmlString;
					} catch (TemplateException e) {
						LOGGER.error("Failed to generate the report from the freemarker template.", e);
						return null;
					} catch (IOException e){
						LOGGER.error("Failed to write the topology image to file.", e);
						return null;
					} 
				}
			default:
				return this.standardGraph(data, templater, report, deviceName, ipAddress, params, isServerReport, freeMarkerConfig, templateName, outputDir);
			}
		}
		else if(templater instanceof QosFlexTableReportTemplater){
			
			data.put("reportType", report.getReportType());
			data.put("ipAddress", ipAddress);
			data.put("direction", "N/A");
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			Gson gson = new Gson();
			
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortBy", report.getName());
			
			if(report.getReportType() == QosReportType.BURSTABLE_RATE){
				data.put("sortByDisplayName", "99th Percentile Capacity");
				data.put("flexSearchString", StringEscapeUtils.escapeHtml(params.getFlexSearchString()));
				String direction = params.getDirectionExpaneded();
				data.put("direction", direction);
			}
			else if(report.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON){
				data.put("flexSearchString", "N/A");
				data.put("sortByDisplayName", "99th Percentile Capacity");
				
				ComparisonReportParams comparisonParams = (ComparisonReportParams) params;
				ComparisonReportType comparisonType = comparisonParams.getComparisonType();
				
				data.put("deviceName", deviceName);
				data.put("interfaces", params.getDeviceInterface());
				String direction = "Inbound and outbound";
				if(InterfaceDirection.INPUT == params.getDirection()){
					direction = "Inbound";
				}
				else if(InterfaceDirection.OUTPUT == params.getDirection()){
					direction = "Outbound";
				}
				data.put("direction", direction);
				
				switch (comparisonType) {
					case DEVICE_COMPARISON:
						data.put("body_template", "qos/comparison-qos-report-body.ftl");
						String hostName = this.getDeviceName(comparisonParams.getComparisonDeviceSerial());
						data.put("deviceName2", hostName);
						data.put("interfaces2", comparisonParams.getComparisonDeviceInterface());
						direction = "Inbound and outbound";
						if(InterfaceDirection.INPUT == comparisonParams.getComparisonDirection()){
							direction = "Inbound";
						}
						else if(InterfaceDirection.OUTPUT == comparisonParams.getComparisonDirection()){
							direction = "Outbound";
						}
						data.put("direction2", direction);
						break;
					case TIME_COMPARISON:
						data.put("body_template", "qos/qos-topn-report-body.ftl");
						break;
				}
			}
			else{
				data.put("sortByDisplayName", "Interface");
			}
			
			if(report.getReportType() != QosReportType.BURSTABLE_RATE_COMPARISON){
				data.put("body_template", "qos/qos-topn-report-body.ftl");
			}
			
			data.put("js_template", "qos/js/qos_topn_js.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
			
		}
		else if(templater instanceof CpuMemoryReportTemplater){
			
			
			data.put("reportType", report.getReportType());
			
			data.put("timeSeriesData", templater.getTimeSeriesJson());
			data.put("aggregateData", templater.getTimeSeriesJson());
			
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			Gson gson = new Gson();
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			

			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_cpu_mem_js.ftl");
			data.put("body_template", "qos/qos-cpu-mem-report-body.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			}
		}
		else{
			data.put("interfaces", params.getDeviceInterface());
			if(QosReportType.DEVICE_INTERFACE_BW.equals(report.getReportType()) || QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.equals(report.getReportType()) ){
				data.put("direction", "BOTH");
			}
			else{
				data.put("direction", params.getDirection());
			}
			
			
			return standardGraph(data, templater, report, deviceName, ipAddress, params, isServerReport, freeMarkerConfig, templateName, outputDir);
		}
		
		
	}
	
	public String generatePrintableReport(String templateName, SdfConfigManager configManager, QosTemplater templater, File outputDir, File pdfFile, boolean isServerReport) {
		
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
		
		Map<String, Object> data = new HashMap<String, Object>();
		QosReport report = templater.getReport();
		
		//Set the custom name of the report
		String reportName = report.getName();
		data.put("reportCustomName", reportName);
		
		data.put("reportName", report.getReportType().getDisplayName());
		data.put("deviceName", "N/A");
		data.put("flexSearchString", "N/A");
		
		QosReportParams params = report.getQosReportParams();
		
		
		if(isServerReport){
			data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
			data.put("timePeriod", report.getReportRange().getDisplayName());
		}else{
			String timeRange = TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate());
			
			if(params instanceof ComparisonReportParams) {
				ComparisonReportParams compParams = (ComparisonReportParams) params;
				
				ComparisonReportType comparisonType = compParams.getComparisonType();
				
				switch (comparisonType) {
					case TIME_COMPARISON:
						timeRange = "<p>" 
								+ TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate())
								+ "</p><p>" 
								+ TimeRangePrintingUtils.getDateRangeString(compParams.getComparisonStartDate(), compParams.getComparisonEndDate())
								+ "</p>";
						break;
					default:
						break;
				}
			}
			
			data.put("prettyDate", timeRange);
			data.put("timePeriod", report.getReportRange().getDisplayName());
		}
		String deviceName = this.getDeviceName(params.getDeviceSerial());
		String ipAddress = this.getDeviceAddress(params.getDeviceSerial());
		data.put("absolutePath", "");
		
		if(isServerReport){
			data.put("absolutePath", "/");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir) ? report.getEndDate() : report.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			data.put("reportDay", year + "/" + month + "/" + day);
		}
		
		if(templater instanceof QosSiteReportTemplater){
			QosReportParams parameters = report.getQosReportParams();
			data.put("isWan", parameters == null ? false : parameters.isExcludeDefaultClass());
			data.put("reportType", report.getReportType());
			data.put("destination", params.getDestination());
			data.put("direction", params.getDirection() == InterfaceDirection.INPUT? "Inbound" : "Outbound");
			data.put("timeSeriesData", templater.getTimeSeriesJson());
			data.put("aggregateData", templater.getTimeSeriesJson());
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
				rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
			}
			Gson gson = new Gson();
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			List<List<String>> cleanedRows = xmlCleanRows(rows);
			data.put("rawRows",cleanedRows);
			
			data.put("hasData", !rows.isEmpty());
			data.put("chartType", params.getChartType());
			data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_destination_js.ftl");
			data.put("body_template", "qos/qos-destination-report-body-printable.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());
			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				try {
					File file1 = new File(outputDir.getAbsolutePath(),"top.png");
					ImageIO.write(draw(templater.getChart(), 680, 220), "png", file1);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}
				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
				
				ITextRenderer renderer = new ITextRenderer();
				SharedContext sharedContext = renderer.getSharedContext();
				sharedContext.setPrint(true);
				sharedContext.setInteractive(false);
				sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
				sharedContext.getTextRenderer().setSmoothingThreshold(0);
				renderer.setDocument(htFile);
				renderer.layout();
				OutputStream outputStream = new FileOutputStream(pdfFile);
				try {
					renderer.createPDF(outputStream);
				} catch (DocumentException e) {
					LOGGER.error("", e);
				}
				renderer.finishPDF();
				
				bo.flush();
				bo.close();
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
		}
		else if(templater instanceof QosTopNReportTemplater){
			
			data.put("reportType", report.getReportType());
			data.put("ipAddress", ipAddress);
			data.put("deviceName", deviceName);
			
			
			if(params.getDirection()==null || QosReportType.TOP_N_MEMORY_USAGE.equals(report.getReportType()) || QosReportType.TOP_N_CPU_USAGE.equals(report.getReportType())){
				data.put("direction", "N/A");
			}
			else{
				data.put("direction", params.getDirection().getDisplayName());
			}
			
			if(deviceName.equals("All Devices")){
				data.put("flexSearchString", StringEscapeUtils.escapeHtml(params.getFlexSearchString()));
			}
			if(params.getClassQueryType()!=null){
				data.put("policy", params.getClassQueryType().getDisplayName());
			}else{
				data.put("policy", "N/A");
			}
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
				rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
			}
			Gson gson = new Gson();
			
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			List<List<String>> cleanedRows = xmlCleanRows(rows);
			data.put("rawRows",cleanedRows);
			
			data.put("hasData", !rows.isEmpty());
			data.put("chartType", params.getChartType());
			data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_topn_js.ftl");
			data.put("body_template", "qos/qos-topn-report-body-printable.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
				
				
				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
				
				ITextRenderer renderer = new ITextRenderer();
				SharedContext sharedContext = renderer.getSharedContext();
				sharedContext.setPrint(true);
				sharedContext.setInteractive(false);
				sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
				sharedContext.getTextRenderer().setSmoothingThreshold(0);
				renderer.setDocument(htFile);
				renderer.layout();
				OutputStream outputStream = null;
				if(isServerReport){
					outputStream = new FileOutputStream(pdfFile);
				}else{
					outputStream = new FileOutputStream(pdfFile);
				}
				try {
					renderer.createPDF(outputStream);
				} catch (DocumentException e) {
					LOGGER.error("", e);
				}
				renderer.finishPDF();
				
				bo.flush();
				bo.close();
				
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
			
		}else if(templater instanceof ComparisonReportTemplater){
			ComparisonReportParams comparisonParams = (ComparisonReportParams) params;
			ComparisonReportType comparisonType = comparisonParams.getComparisonType();
			
			switch (comparisonType) {
			case DEVICE_COMPARISON:
				switch (report.getReportType()) {
				case DEVICE_INTERFACE_BW_COMPARISON:
					String hostName = getDeviceName(comparisonParams.getComparisonDeviceSerial());
					data.put("reportType", report.getReportType());
					data.put("deviceName", deviceName);
					data.put("ipAddress", ipAddress);
					data.put("interfaces", params.getDeviceInterface());
					data.put("direction", params.getDirection());
					data.put("deviceName2", hostName);
					data.put("interfaces2", ((ComparisonReportParams)params).getComparisonDeviceInterface());
					data.put("direction2", ((ComparisonReportParams)params).getComparisonDirection());
					data.put("timeSeriesData", templater.getTimeSeriesJson());
					data.put("timeSeriesData2", templater.getTimeSeriesJson2());
					data.put("aggregateData", templater.getTimeSeriesJson());
					
					data.put("tableHeaders", templater.getHeaders());
					List<List<String>> rows = templater.getRows();
					if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
						rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
					}
					Gson gson = new Gson();
					int pageRowCount = 10;
					data.put("pageRowCount", pageRowCount);
					if(rows.size()>200){
						data.put("tableData", gson.toJson(rows.subList(0, 200)));
						data.put("pageCount", 20);
					}else{
						data.put("tableData", gson.toJson(rows));
						int pageCount = rows.size()/pageRowCount;
						int pageRemainder = rows.size()%pageRowCount;
						if(pageRemainder>0){
							pageCount++;
						}
						data.put("pageCount", pageCount);
					}
					data.put("hasData", !rows.isEmpty());
					
					List<List<String>> cleanedRows = xmlCleanRows(rows);
					data.put("rawRows",cleanedRows);
					

					data.put("chartType", params.getChartType());
					data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
					data.put("sortBy", report.getName());
					data.put("js_template", "qos/js/comparison_qos_js.ftl");
					data.put("optionSeries", "lines : { show: true }");
					data.put("body_template", "qos/comparison-qos-report-body-printable.ftl");
					data.put("isServerReport", isServerReport);
					data.put("enterprise", false);
					data.put("versionString", LanetAppVersionUtils.createVersionString());
					
					
					try {
						CharArrayWriter out = new CharArrayWriter();
						freeMarkerConfig.setClassForTemplateLoading(QosReportGenerator.class, "templates");
						Template template = freeMarkerConfig.getTemplate(templateName);
						template.process(data, out);
						out.close();
						String htmlString = new String(out.toCharArray());
						outputDir.mkdirs();
						ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
						LOGGER.info("Finished generating report at: "+outputDir.getPath());
						

						File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
						
						ITextRenderer renderer = new ITextRenderer();
						SharedContext sharedContext = renderer.getSharedContext();
						sharedContext.setPrint(true);
						sharedContext.setInteractive(false);
						sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
						sharedContext.getTextRenderer().setSmoothingThreshold(0);
						renderer.setDocument(htFile);
						renderer.layout();
						OutputStream outputStream = new FileOutputStream(pdfFile);
						try {
							renderer.createPDF(outputStream);
						} catch (DocumentException e) {
							LOGGER.error("", e);
						}
						
						return htmlString;
					} catch (TemplateException e) {
						LOGGER.error("Failed to generate the report from the freemarker template.", e);
						return null;
					} catch (IOException e){
						LOGGER.error("Failed to write the topology image to file.", e);
						return null;
					} 
				default:
					hostName = getDeviceName(comparisonParams.getComparisonDeviceSerial());
					data.put("reportType", report.getReportType());
					data.put("deviceName", deviceName);
					data.put("ipAddress", ipAddress);
					data.put("interfaces", params.getDeviceInterface());
					data.put("policy", ((ComparisonReportTemplater)templater).getPolicyName());
					data.put("policy2", ((ComparisonReportTemplater)templater).getComparisonPolicyName());
					data.put("direction", params.getDirection());
					data.put("deviceName2", hostName);
					data.put("interfaces2", ((ComparisonReportParams) params).getComparisonDeviceInterface());
					data.put("direction2", ((ComparisonReportParams) params).getComparisonDirection());
					data.put("timeSeriesData", templater.getTimeSeriesJson());
					data.put("timeSeriesData2", templater.getTimeSeriesJson2());
					data.put("aggregateData", templater.getTimeSeriesJson());
					
					List<String> headers = new ArrayList<String>(templater.getHeaders());
					if(QosReportType.CLASS_COMPARISON.equals(report.getReportType()) && ComparisonReportType.DEVICE_COMPARISON.equals(comparisonParams.getComparisonType())){
						headers.add(0, "");
					}
					data.put("tableHeaders", headers);
					
					rows = templater.getRows();
					if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
						rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
					}
					data.put("tableHeaders2", headers);
					List<List<String>> rows2 = templater.getRows2();
					if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
						rows2 = PdfUtils.enforceMaxRows(configManager, templater.getRows2());
					}
					gson = new Gson();
					pageRowCount = 10;
					data.put("pageRowCount", pageRowCount);
					
					if(rows.size()>200){
						data.put("tableData", gson.toJson(rows.subList(0, 200)));
						data.put("pageCount", 20);
						data.put("tableData2", gson.toJson(rows2.subList(0, Math.min(200, rows2.size()))));
					}else{
						data.put("tableData", gson.toJson(rows));
						data.put("tableData2", gson.toJson(rows2));
						int pageCount = rows.size()/pageRowCount;
						int pageRemainder = rows.size()%pageRowCount;
						if(pageRemainder>0){
							pageCount++;
						}
						data.put("pageCount", pageCount);
					}
					
					
					if(rows.isEmpty() && rows2.isEmpty()){
						data.put("hasData", false);
					}else{
						data.put("hasData", true);
					}
					
					List<List<String>> cleanedDefaultRows1 = xmlCleanRows(rows);
					data.put("rawRows",cleanedDefaultRows1);
					
					List<List<String>> cleanedDefaultRows2 = xmlCleanRows(rows2);
					data.put("rawRows2",cleanedDefaultRows2);
					
					data.put("chartType", params.getChartType());
					data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
					data.put("sortBy", report.getName());
					data.put("js_template", "qos/js/qos_js.ftl");
					data.put("optionSeries", "stack: true, lines : { show: true, lineWidth: 0, fill: true }");
					data.put("body_template", "qos/comparison-standard-qos-report-body-printable.ftl");
					data.put("isServerReport", isServerReport);
					data.put("enterprise", false);
					data.put("versionString", LanetAppVersionUtils.createVersionString());
					
					JFreeChart topJFC = templater.getChart();
					JFreeChart bottomJFC = templater.getChart2();
					boolean hasBottomChart = bottomJFC != null;
					data.put("hasBottomChart", hasBottomChart);
					
					try {
						File topChartImage = new File(outputDir, "top.png");
						ImageIO.write(draw(topJFC, 720, 320), "png", topChartImage);
					} catch (Exception e) {
						LOGGER.error(e.getMessage(),e);
					}
					
					if(bottomJFC != null){
						try {
							File bottomChartImage = new File(outputDir, "bottom.png");
							ImageIO.write(draw(bottomJFC, 720, 320), "png", bottomChartImage);
						} catch (Exception e) {
							LOGGER.error(e.getMessage(),e);
						}
					}
					
					try {
						CharArrayWriter out = new CharArrayWriter();
						Template template = freeMarkerConfig.getTemplate(templateName);
						template.process(data, out);
						out.close();
						String htmlString = new String(out.toCharArray());
						outputDir.mkdirs();
						ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
						LOGGER.info("Finished generating report at: "+outputDir.getPath());
						
						
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
						
						ITextRenderer renderer = new ITextRenderer();
						SharedContext sharedContext = renderer.getSharedContext();
						sharedContext.setPrint(true);
						sharedContext.setInteractive(false);
						sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
						sharedContext.getTextRenderer().setSmoothingThreshold(0);
						renderer.setDocument(htFile);
						renderer.layout();
						OutputStream outputStream = new FileOutputStream(pdfFile);
						try {
							renderer.createPDF(outputStream);
						} catch (DocumentException e) {
							LOGGER.error("", e);
						}
						return htmlString;
					} catch (TemplateException e) {
						LOGGER.error("Failed to generate the report from the freemarker template.", e);
						return null;
					} catch (IOException e){
						LOGGER.error("Failed to write the topology image to file.", e);
						return null;
					} 
				}
			case TIME_COMPARISON:
				data.put("interfaces", params.getDeviceInterface());
				data.put("direction", params.getDirection() == InterfaceDirection.INPUT ? "Inbound" : "Outbound");
				break;
			}
			
			return standardPrintableGraph(data, templater, report, deviceName, ipAddress, params, isServerReport, freeMarkerConfig, templateName, outputDir, pdfFile, configManager);
		}
		else if(templater instanceof CpuMemoryReportTemplater){
			data.put("deviceName", deviceName);
			data.put("reportType", report.getReportType());
			data.put("timeSeriesData", templater.getTimeSeriesJson());
			data.put("aggregateData", templater.getTimeSeriesJson());
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
				rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
			}
			Gson gson = new Gson();
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			

			
			List<List<String>> cleanedRows = xmlCleanRows(rows);
			data.put("rawRows",cleanedRows);
			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_cpu_mem_js.ftl");
			data.put("body_template", "qos/qos-cpu-mem-report-body-printable.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				
				JFreeChart cpuMemoryChart = templater.getChart();
				
				try {
					File topChartImage = new File(outputDir,"top.png");
					ImageIO.write(draw(cpuMemoryChart, 720, 320), "png", topChartImage);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}
			
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
				
				ITextRenderer renderer = new ITextRenderer();
				SharedContext sharedContext = renderer.getSharedContext();
				sharedContext.setPrint(true);
				sharedContext.setInteractive(false);
				sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
				sharedContext.getTextRenderer().setSmoothingThreshold(0);
				renderer.setDocument(htFile);
				renderer.layout();
				OutputStream outputStream = new FileOutputStream(pdfFile);
				try {
					renderer.createPDF(outputStream);
				} catch (DocumentException e) {
					LOGGER.error("", e);
				}
				renderer.finishPDF();
				
				bo.flush();
				bo.close();
				
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			}
		}
		else if(templater instanceof QosFlexTableReportTemplater){
			
			data.put("reportType", report.getReportType());
			data.put("ipAddress", ipAddress);
			data.put("direction", "N/A");
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = templater.getRows();
			if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
				rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
			}
			data.put("rawRows", xmlCleanRows(rows));
			Gson gson = new Gson();
			
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortBy", report.getName());
			
			if(report.getReportType() == QosReportType.BURSTABLE_RATE){
				data.put("sortByDisplayName", "99th Percentile Capacity");
				data.put("flexSearchString", StringEscapeUtils.escapeHtml(params.getFlexSearchString()));
				
				String direction = params.getDirectionExpaneded();
				data.put("direction", direction);
			}
			else if(report.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON){
				data.put("sortByDisplayName", "99th Percentile Capacity");
				data.put("flexSearchString", "N/A");
				

				ComparisonReportParams comparisonParams = (ComparisonReportParams) params;
				ComparisonReportType comparisonType = comparisonParams.getComparisonType();
				String direction = "Inbound and outbound";
				if(InterfaceDirection.INPUT.equals(params.getDirection())){
					direction = "Inbound";
				}
				else if(InterfaceDirection.OUTPUT.equals(params.getDirection())){
					direction = "Outbound";
				}
				
				data.put("deviceName", deviceName);
				data.put("interfaces", params.getDeviceInterface());
				data.put("direction", direction);

				switch (comparisonType) {
					case DEVICE_COMPARISON:
						data.put("body_template", "qos/comparison-qos-report-body-printable.ftl");
						String hostName = this.getDeviceName(comparisonParams.getComparisonDeviceSerial());
						data.put("deviceName2", hostName);
						data.put("interfaces2", comparisonParams.getComparisonDeviceInterface());
						direction = "Inbound and outbound";
						if(InterfaceDirection.INPUT.equals(comparisonParams.getComparisonDirection())){
							direction = "Inbound";
						}
						else if(InterfaceDirection.OUTPUT.equals(comparisonParams.getComparisonDirection())){
							direction = "Outbound";
						}
						data.put("direction2", direction);
						break;
					case TIME_COMPARISON:
						data.put("body_template", "qos/qos-topn-report-body-printable.ftl");
						break;
				}
			}
			else{
				data.put("sortByDisplayName", "Interface");
			}
			
			if(report.getReportType() != QosReportType.BURSTABLE_RATE_COMPARISON){
				data.put("body_template", "qos/qos-topn-report-body-printable.ftl");
			}
			
			data.put("js_template", "qos/js/qos_topn_js.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
				LOGGER.info("Finished generating report at: "+outputDir.getPath());
				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
				
				ITextRenderer renderer = new ITextRenderer();
				SharedContext sharedContext = renderer.getSharedContext();
				sharedContext.setPrint(true);
				sharedContext.setInteractive(false);
				sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
				sharedContext.getTextRenderer().setSmoothingThreshold(0);
				renderer.setDocument(htFile);
				renderer.layout();
				OutputStream outputStream = new FileOutputStream(pdfFile);
				try {
					renderer.createPDF(outputStream);
				} catch (DocumentException e) {
					LOGGER.error("", e);
				}
				renderer.finishPDF();
				
				bo.flush();
				bo.close();
				
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
			
		}
		else{
			data.put("interfaces", params.getDeviceInterface());
			if(QosReportType.DEVICE_INTERFACE_BW.equals(report.getReportType()) || QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.equals(report.getReportType())){
				data.put("direction", "BOTH");
			}
			else{
				data.put("direction", params.getDirection());
			}
			return standardPrintableGraph(data, templater, report, deviceName, ipAddress, params, isServerReport, freeMarkerConfig, templateName, outputDir, pdfFile, configManager);
		}
		
		
	}
	
	public String generateCollatePrintableReport(String templateName, SdfConfigManager configManager, QosTemplater templater, File outputDir, boolean isServerReport, String collationGroupName, File collationLocation) {
		
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
		
		Map<String, Object> data = new HashMap<String, Object>();
		QosReport report = templater.getReport();
		
		//Set the custom name of the report
		String reportName = report.getName();
		data.put("reportCustomName", reportName);
		
		data.put("reportName", report.getReportType().getDisplayName());
		data.put("deviceName", "N/A");
		data.put("flexSearchString", "N/A");
		
		QosReportParams params = report.getQosReportParams();
		
		
		if(isServerReport){
			data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
			data.put("timePeriod", report.getReportRange().getDisplayName());
		}else{
			String timeRange = TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate());
			
			if(params instanceof ComparisonReportParams) {
				ComparisonReportParams compParams = (ComparisonReportParams) params;
				
				ComparisonReportType comparisonType = compParams.getComparisonType();
				
				switch (comparisonType) {
					case TIME_COMPARISON:
						timeRange = "<p>" 
								+ TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate())
								+ "</p><p>" 
								+ TimeRangePrintingUtils.getDateRangeString(compParams.getComparisonStartDate(), compParams.getComparisonEndDate())
								+ "</p>";
						break;
					default:
						break;
				}
			}
			
			data.put("prettyDate", timeRange);
			data.put("timePeriod", report.getReportRange().getDisplayName());
		}
		String deviceName = this.getDeviceName(params.getDeviceSerial());
		String ipAddress = this.getDeviceAddress(params.getDeviceSerial());
		data.put("absolutePath", "");
		
		if(isServerReport){
			data.put("absolutePath", "/");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir) ? report.getEndDate() : report.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			data.put("reportDay", year + "/" + month + "/" + day);
		}
		
		if(templater instanceof QosSiteReportTemplater){
			QosReportParams parameters = report.getQosReportParams();
			data.put("isWan", parameters == null ? false : parameters.isExcludeDefaultClass());
			data.put("reportType", report.getReportType());
			data.put("chartPng", "\""+report.getName()+".png\"");
			data.put("destination", params.getDestination());
			data.put("direction", params.getDirection() == InterfaceDirection.INPUT? "Inbound" : "Outbound");
			data.put("timeSeriesData", templater.getTimeSeriesJson());
			data.put("aggregateData", templater.getTimeSeriesJson());
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
			Gson gson = new Gson();
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			List<List<String>> cleanedRows = xmlCleanRows(rows);
			data.put("rawRows",cleanedRows);
			
			data.put("hasData", !rows.isEmpty());
			data.put("chartType", params.getChartType());
			data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_destination_js.ftl");
			data.put("body_template", "qos/qos-destination-report-body-printable-collate.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());
			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName+".html", collationLocation);
				LOGGER.info("Finished generating report at: "+collationLocation.getPath());
				try {
					File file1 = new File(collationLocation, reportName+".png");
					ImageIO.write(draw(templater.getChartWithLegend(), 680, 250), "png", file1);
				} catch (FileNotFoundException ex) {
					LOGGER.error("", ex);
				} catch (IOException ex) {
					LOGGER.error("", ex);
				}
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
		}
		else if(templater instanceof QosTopNReportTemplater){
			
			data.put("reportType", report.getReportType());
			data.put("isWan", false);
			data.put("ipAddress", ipAddress);
			data.put("deviceName", deviceName);
			
			
			if(params.getDirection()==null || QosReportType.TOP_N_MEMORY_USAGE.equals(report.getReportType()) || QosReportType.TOP_N_CPU_USAGE.equals(report.getReportType())){
				data.put("direction", "N/A");
			}
			else{
				data.put("direction", params.getDirection().getDisplayName());
			}
			
			if(deviceName.equals("All Devices")){
				data.put("flexSearchString", StringEscapeUtils.escapeHtml(params.getFlexSearchString()));
			}
			if(params.getClassQueryType()!=null){
				data.put("policy", params.getClassQueryType().getDisplayName());
			}else{
				data.put("policy", "N/A");
			}
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
			Gson gson = new Gson();
			
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			List<List<String>> cleanedRows = xmlCleanRows(rows);
			data.put("rawRows",cleanedRows);
			
			data.put("hasData", !rows.isEmpty());
			data.put("chartType", params.getChartType());
			data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_topn_js.ftl");
			data.put("body_template", "qos/qos-topn-report-body-printable-collate.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName+".html", collationLocation);
				LOGGER.info("Finished generating report at: "+collationLocation.getPath());
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			} 
			
		}else if(templater instanceof ComparisonReportTemplater){
			ComparisonReportParams comparisonParams = (ComparisonReportParams) params;
			ComparisonReportType comparisonType = comparisonParams.getComparisonType();
			
			switch (comparisonType) {
			case DEVICE_COMPARISON:
				switch (report.getReportType()) {
				case DEVICE_INTERFACE_BW_COMPARISON:
					String hostName = getDeviceName(comparisonParams.getComparisonDeviceSerial());
					data.put("reportType", report.getReportType());
					data.put("deviceName", deviceName);
					data.put("ipAddress", ipAddress);
					data.put("interfaces", params.getDeviceInterface());
					data.put("direction", params.getDirection());
					data.put("deviceName2", hostName);
					data.put("interfaces2", ((ComparisonReportParams)params).getComparisonDeviceInterface());
					data.put("direction2", ((ComparisonReportParams)params).getComparisonDirection());
					data.put("timeSeriesData", templater.getTimeSeriesJson());
					data.put("timeSeriesData2", templater.getTimeSeriesJson2());
					data.put("aggregateData", templater.getTimeSeriesJson());
					
					data.put("tableHeaders", templater.getHeaders());
					List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
					Gson gson = new Gson();
					int pageRowCount = 10;
					data.put("pageRowCount", pageRowCount);
					if(rows.size()>200){
						data.put("tableData", gson.toJson(rows.subList(0, 200)));
						data.put("pageCount", 20);
					}else{
						data.put("tableData", gson.toJson(rows));
						int pageCount = rows.size()/pageRowCount;
						int pageRemainder = rows.size()%pageRowCount;
						if(pageRemainder>0){
							pageCount++;
						}
						data.put("pageCount", pageCount);
					}
					data.put("hasData", !rows.isEmpty());
					
					List<List<String>> cleanedRows = xmlCleanRows(rows);
					data.put("rawRows",cleanedRows);
					

					data.put("chartType", params.getChartType());
					data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
					data.put("sortBy", report.getName());
					data.put("js_template", "qos/js/comparison_qos_js.ftl");
					data.put("optionSeries", "lines : { show: true }");
					data.put("body_template", "qos/comparison-qos-report-body-printable-collate.ftl");
					data.put("isServerReport", isServerReport);
					data.put("enterprise", false);
					data.put("versionString", LanetAppVersionUtils.createVersionString());
					
					
					try {
						CharArrayWriter out = new CharArrayWriter();
						freeMarkerConfig.setClassForTemplateLoading(QosReportGenerator.class, "templates");
						Template template = freeMarkerConfig.getTemplate(templateName);
						template.process(data, out);
						out.close();
						String htmlString = new String(out.toCharArray());
						outputDir.mkdirs();
						ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName+".html", collationLocation);
						LOGGER.info("Finished generating report at: "+collationLocation.getPath());
						return htmlString;
					} catch (TemplateException e) {
						LOGGER.error("Failed to generate the report from the freemarker template.", e);
						return null;
					} catch (IOException e){
						LOGGER.error("Failed to write the topology image to file.", e);
						return null;
					} 
				default:
					hostName = getDeviceName(comparisonParams.getComparisonDeviceSerial());
					data.put("reportType", report.getReportType());
					data.put("deviceName", deviceName);
					data.put("ipAddress", ipAddress);
					data.put("interfaces", params.getDeviceInterface());
					data.put("policy", ((ComparisonReportTemplater)templater).getPolicyName());
					data.put("policy2", ((ComparisonReportTemplater)templater).getComparisonPolicyName());
					data.put("direction", params.getDirection());
					data.put("deviceName2", hostName);
					data.put("interfaces2", ((ComparisonReportParams) params).getComparisonDeviceInterface());
					data.put("direction2", ((ComparisonReportParams) params).getComparisonDirection());
					data.put("timeSeriesData", templater.getTimeSeriesJson());
					data.put("timeSeriesData2", templater.getTimeSeriesJson2());
					data.put("aggregateData", templater.getTimeSeriesJson());
					
					data.put("tableHeaders", templater.getHeaders());
					rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
					data.put("tableHeaders2", templater.getHeaders());
					List<List<String>> rows2 = PdfUtils.enforceMaxRows(configManager, templater.getRows2());
					gson = new Gson();
					pageRowCount = 10;
					data.put("pageRowCount", pageRowCount);
					
					if(rows.size()>200){
						data.put("tableData", gson.toJson(rows.subList(0, 200)));
						data.put("pageCount", 20);
						data.put("tableData2", gson.toJson(rows2.subList(0, Math.min(200, rows2.size()))));
					}else{
						data.put("tableData", gson.toJson(rows));
						data.put("tableData2", gson.toJson(rows2));
						int pageCount = rows.size()/pageRowCount;
						int pageRemainder = rows.size()%pageRowCount;
						if(pageRemainder>0){
							pageCount++;
						}
						data.put("pageCount", pageCount);
					}
					
					
					if(rows.isEmpty() && rows2.isEmpty()){
						data.put("hasData", false);
					}else{
						data.put("hasData", true);
					}
					
					List<List<String>> cleanedDefaultRows1 = xmlCleanRows(rows);
					data.put("rawRows",cleanedDefaultRows1);
					
					List<List<String>> cleanedDefaultRows2 = xmlCleanRows(rows2);
					data.put("rawRows2",cleanedDefaultRows2);
					
					data.put("chartType", params.getChartType());
					data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
					data.put("sortBy", report.getName());
					data.put("js_template", "qos/js/qos_js.ftl");
					data.put("optionSeries", "stack: true, lines : { show: true, lineWidth: 0, fill: true }");
					data.put("body_template", "qos/comparison-standard-qos-report-body-printable-collate.ftl");
					data.put("isServerReport", isServerReport);
					data.put("enterprise", false);
					data.put("versionString", LanetAppVersionUtils.createVersionString());
					
					
					try {
						CharArrayWriter out = new CharArrayWriter();
						Template template = freeMarkerConfig.getTemplate(templateName);
						template.process(data, out);
						out.close();
						String htmlString = new String(out.toCharArray());
						outputDir.mkdirs();
						ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName+".html", collationLocation);
						LOGGER.info("Finished generating report at: "+collationLocation.getPath());
						
						
						return htmlString;
					} catch (TemplateException e) {
						LOGGER.error("Failed to generate the report from the freemarker template.", e);
						return null;
					} catch (IOException e){
						LOGGER.error("Failed to write the topology image to file.", e);
						return null;
					} 
				}
			case TIME_COMPARISON:
				data.put("interfaces", params.getDeviceInterface());
				data.put("direction", params.getDirection() == InterfaceDirection.INPUT ? "Inbound" : "Outbound");
				break;
			}
			
			return standardCollatePrintableGraph(configManager, data, templater, report, deviceName, ipAddress, params, isServerReport, freeMarkerConfig, templateName, outputDir, collationGroupName, collationLocation);
		}
		else if(templater instanceof CpuMemoryReportTemplater){
			data.put("deviceName", deviceName);
			data.put("reportType", report.getReportType());
			data.put("timeSeriesData", templater.getTimeSeriesJson());
			data.put("aggregateData", templater.getTimeSeriesJson());
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
			Gson gson = new Gson();
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			List<List<String>> cleanedRows = xmlCleanRows(rows);
			data.put("rawRows",cleanedRows);
			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortBy", report.getName());
			data.put("js_template", "qos/js/qos_cpu_mem_js.ftl");
			data.put("body_template", "qos/qos-cpu-mem-report-body-printable-collate.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());
			
			data.put("chartPng", "\""+report.getName()+".png\"");
			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName+".html", collationLocation);
				LOGGER.info("Finished generating report at: "+collationLocation.getPath());
				
				JFreeChart cpuMemoryChart = templater.getChartWithLegend();
				
				try {
					File topChartImage = new File(collationLocation, reportName+".png");
					ImageIO.write(draw(cpuMemoryChart, 680, 250), "png", topChartImage);
				} catch (FileNotFoundException ex) {
					LOGGER.error(ex.getMessage(),ex);
					LOGGER.error("", ex);
				} catch (IOException ex) {
					LOGGER.error(ex.getMessage(),ex);
				}
			
			
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			}
		}
		else if(templater instanceof QosFlexTableReportTemplater){
			
			data.put("reportType", report.getReportType());
			data.put("ipAddress", ipAddress);
			data.put("direction", "N/A");
			data.put("tableHeaders", templater.getHeaders());
			List<List<String>> tempRows = templater.getRows();
			int maxRows = configManager.getReportSchedule().getMaxRows();
			List<List<String>> rows = tempRows;
			if(tempRows.size()> maxRows){
				rows = tempRows.subList(0, maxRows);
			}
			
			data.put("rawRows", xmlCleanRows(rows));
			Gson gson = new Gson();
			
			int pageRowCount = 10;
			data.put("pageRowCount", pageRowCount);
			if(rows.size()>200){
				data.put("tableData", gson.toJson(rows.subList(0, 200)));
				data.put("pageCount", 20);
			}else{
				data.put("tableData", gson.toJson(rows));
				int pageCount = rows.size()/pageRowCount;
				int pageRemainder = rows.size()%pageRowCount;
				if(pageRemainder>0){
					pageCount++;
				}
				data.put("pageCount", pageCount);
			}
			
			if(rows.isEmpty()){
				data.put("hasData", false);
			}else{
				data.put("hasData", true);
			}
			
			data.put("chartType", params.getChartType());
			data.put("sortBy", report.getName());
			
			QosReportType reportType = report.getReportType();
			if(reportType == QosReportType.BURSTABLE_RATE){
				data.put("sortByDisplayName", "99th Percentile Capacity");
				data.put("flexSearchString", StringEscapeUtils.escapeHtml(params.getFlexSearchString()));
				
				String direction = "Inbound and outbound";
				if(InterfaceDirection.INPUT == params.getDirection()){
					direction = "Inbound";
				}
				else if(InterfaceDirection.OUTPUT == params.getDirection()){
					direction = "Outbound";
				}
				data.put("direction", direction);
			}
			else if(report.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON){
				data.put("sortByDisplayName", "99th Percentile Capacity");
				data.put("flexSearchString", "N/A");
				
				ComparisonReportParams comparisonParams = (ComparisonReportParams) params;
				ComparisonReportType comparisonType = comparisonParams.getComparisonType();
				String direction = "Inbound and outbound";
				if(InterfaceDirection.INPUT == params.getDirection()){
					direction = "Inbound";
				}
				else if(InterfaceDirection.OUTPUT == params.getDirection()){
					direction = "Outbound";
				}
				data.put("direction", direction);
				
				data.put("deviceName", deviceName);
				data.put("interfaces", params.getDeviceInterface());
				switch (comparisonType) {
					case DEVICE_COMPARISON:
						data.put("body_template", "qos/comparison-qos-report-body-printable-collate.ftl");
						String hostName = this.getDeviceName(comparisonParams.getComparisonDeviceSerial());
						data.put("deviceName2", hostName);
						data.put("interfaces2", comparisonParams.getComparisonDeviceInterface());
						direction = "Inbound and outbound";
						if(InterfaceDirection.INPUT == comparisonParams.getComparisonDirection()){
							direction = "Inbound";
						}
						else if(InterfaceDirection.OUTPUT == comparisonParams.getComparisonDirection()){
							direction = "Outbound";
						}
						data.put("direction2", direction);
						break;
					case TIME_COMPARISON:
						data.put("body_template", "qos/qos-topn-report-body-printable-collate.ftl");
						break;
				}
			}
			else{
				data.put("sortByDisplayName", "Interface");
			}
			
			if(report.getReportType() != QosReportType.BURSTABLE_RATE_COMPARISON){
				data.put("body_template", "qos/qos-topn-report-body-printable-collate.ftl");
			}
			data.put("js_template", "qos/js/qos_topn_js.ftl");
			data.put("isServerReport", isServerReport);
			data.put("enterprise", false);
			data.put("versionString", LanetAppVersionUtils.createVersionString());

			
			try {
				CharArrayWriter out = new CharArrayWriter();
				Template template = freeMarkerConfig.getTemplate(templateName);
				template.process(data, out);
				out.close();
				String htmlString = new String(out.toCharArray());
				outputDir.mkdirs();
				ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName+".html", collationLocation);
				LOGGER.info("Finished generating report at: "+collationLocation.getPath());
				
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				
					
				return htmlString;
			} catch (TemplateException e) {
				LOGGER.error("Failed to generate the report from the freemarker template.", e);
				return null;
			} catch (IOException e){
				LOGGER.error("Failed to write the topology image to file.", e);
				return null;
			}
		}
		else{
			data.put("interfaces", params.getDeviceInterface());
			data.put("direction", "BOTH");
			return standardCollatePrintableGraph(configManager, data, templater, report, deviceName, ipAddress, params, isServerReport, freeMarkerConfig, templateName, outputDir, collationGroupName, collationLocation);
		}
		
		
	}
	
	private String standardGraph(Map<String, Object> data, QosTemplater templater, QosReport report, String deviceName, String ipAddress, QosReportParams params, boolean isServerReport, Configuration freeMarkerConfig, String templateName, File outputDir){
		data.put("reportType", report.getReportType());
		data.put("deviceName", deviceName);
		data.put("ipAddress", ipAddress);
		data.put("interfaces", params.getDeviceInterface());
		InterfaceDirection direction = params.getDirection();
		if(direction != null){
			data.put("direction", direction);
		}else if(!data.containsKey("direction")) {
			data.put("direction", "BOTH");
		}
		
		QosAbstractReportTemplater tsTemplater = (QosAbstractReportTemplater) templater;
		Collection<String> policies = null;
		if(InterfaceDirection.INPUT.equals(params.getDirection())){
			policies = tsTemplater.getResult().getInPolicyNames();
		}else if(InterfaceDirection.OUTPUT.equals(params.getDirection())){
			policies = tsTemplater.getResult().getOutPolicyNames();
		}
		if(policies != null && policies.size() > 0){
			data.put("policy", policies.iterator().next());
		}
		

		data.put("timeSeriesData", templater.getTimeSeriesJson());
		data.put("timeSeriesData2", templater.getTimeSeriesJson2());
		data.put("aggregateData", templater.getTimeSeriesJson());
		
		data.put("tableHeaders", templater.getHeaders());
		List<List<String>> rows = templater.getRows();
		data.put("tableHeaders2", templater.getHeaders());
		List<List<String>> rows2 = templater.getRows2();
		Gson gson = new Gson();
		int pageRowCount = 10;
		data.put("pageRowCount", pageRowCount);
		if(rows.size()>200){
			data.put("tableData", gson.toJson(rows.subList(0, 200)));
			data.put("pageCount", 20);
			data.put("tableData2", gson.toJson(rows2.subList(0, Math.min(200, rows2.size()))));
		}else{
			data.put("tableData", gson.toJson(rows));
			data.put("tableData2", gson.toJson(rows2));
			int pageCount = rows.size()/pageRowCount;
			int pageRemainder = rows.size()%pageRowCount;
			if(pageRemainder>0){
				pageCount++;
			}
			data.put("pageCount", pageCount);
		}
		
		if(rows.isEmpty()){
			data.put("hasData", false);
		}else{
			data.put("hasData", true);
		}
		
		data.put("chartType", params.getChartType());
		data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
		data.put("sortBy", report.getName());
		
		JFreeChart bottomJFC = templater.getChart2();
		boolean hasBottomChart = bottomJFC != null;
		data.put("hasBottomChart", hasBottomChart);
		
		if(QosReportType.INTERFACE.equals(report.getReportType())){
			data.put("js_template", "qos/js/interface_qos_js.ftl");
		}else{
			data.put("js_template", "qos/js/qos_js.ftl");
			data.put("optionSeries", "stack: true, lines : { show: true, lineWidth: 0, fill: true }");
		}
		
		// special care for the bandwidth utilization report type
		if(QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.equals(report.getReportType())){
			data.put("optionSeries", "lines : { show: true }");
			data.put("hasBottomChart", false);
			if(! report.getQosReportParams().isViewBandwidth()){
				data.put("formatFunction", "formatter.formatPercentage");
			}
		}
		data.put("body_template", "qos/qos-report-body.ftl");
		data.put("isServerReport", isServerReport);
		data.put("enterprise", false);
		data.put("versionString", LanetAppVersionUtils.createVersionString());

		
		try {
			CharArrayWriter out = new CharArrayWriter();
			freeMarkerConfig.setClassForTemplateLoading(QosReportGenerator.class, "templates");
			Template template = freeMarkerConfig.getTemplate(templateName);
			template.process(data, out);
			out.close();
			String htmlString = new String(out.toCharArray());
			outputDir.mkdirs();
			ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
			LOGGER.info("Finished generating report at: "+outputDir.getPath());
			return htmlString;
		} catch (TemplateException e) {
			LOGGER.error("Failed to generate the report from the freemarker template.", e);
			return null;
		} catch (IOException e){
			LOGGER.error("Failed to write the topology image to file.", e);
			return null;
		} 
		
	}
	
	private String standardPrintableGraph(Map<String, Object> data, QosTemplater templater, QosReport report, String deviceName, String ipAddress, QosReportParams params, boolean isServerReport, Configuration freeMarkerConfig, String templateName, File outputDir, File pdfFile, SdfConfigManager configManager){
		data.put("reportType", report.getReportType());
		data.put("deviceName", deviceName);
		data.put("ipAddress", ipAddress);
		QosAbstractReportTemplater tsTemplater = (QosAbstractReportTemplater) templater;
		Collection<String> policies = null;
		if(InterfaceDirection.INPUT.equals(params.getDirection())){
			policies = tsTemplater.getResult().getInPolicyNames();
		}else if(InterfaceDirection.OUTPUT.equals(params.getDirection())){
			policies = tsTemplater.getResult().getOutPolicyNames();
		}
		if(policies != null && policies.size() > 0){
			data.put("policy", policies.iterator().next());
		}
		
		data.put("timeSeriesData", templater.getTimeSeriesJson());
		data.put("timeSeriesData2", templater.getTimeSeriesJson2());
		data.put("aggregateData", templater.getTimeSeriesJson());
		
		data.put("tableHeaders", templater.getHeaders());
		List<List<String>> rows = templater.getRows();
		if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
			rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
		}
		List<List<String>> cleanedRows = xmlCleanRows(rows);
		data.put("rawRows", cleanedRows);
		
		data.put("tableHeaders2", templater.getHeaders());
		
		List<List<String>> rows2 = templater.getRows2();
		if( isServerReport && configManager.getReportSchedule().isUseAttachments()){
			rows2 = PdfUtils.enforceMaxRows(configManager, templater.getRows2());
		}
		
		List<List<String>> cleanedRows2 = xmlCleanRows(rows2);
		data.put("rawRows2", cleanedRows2);
		
		Gson gson = new Gson();
		int pageRowCount = 10;
		data.put("pageRowCount", pageRowCount);
		if(rows.size()>200){
			data.put("tableData", gson.toJson(rows.subList(0, 200)));
			data.put("pageCount", 20);
			data.put("tableData2", gson.toJson(rows2.subList(0, Math.min(200, rows2.size()))));
		}else{
			data.put("tableData", gson.toJson(rows));
			data.put("tableData2", gson.toJson(rows2));
			int pageCount = rows.size()/pageRowCount;
			int pageRemainder = rows.size()%pageRowCount;
			if(pageRemainder>0){
				pageCount++;
			}
			data.put("pageCount", pageCount);
		}
		
		if(rows.isEmpty() && rows2.isEmpty()){
			data.put("hasData", false);
		}else{
			data.put("hasData", true);
		}
		
		data.put("chartType", params.getChartType());
		data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
		data.put("sortBy", report.getName());
		
		if(QosReportType.INTERFACE.equals(report.getReportType())){
			data.put("js_template", "qos/js/interface_qos_js.ftl");
		}else{
			data.put("js_template", "qos/js/qos_js.ftl");
			data.put("optionSeries", "stack: true, lines : { show: true, lineWidth: 0, fill: true }");
		}
		
		data.put("body_template", "qos/qos-report-body-printable.ftl");
		data.put("isServerReport", isServerReport);
		data.put("enterprise", false);
		data.put("versionString", LanetAppVersionUtils.createVersionString());
		
		
		try {
			JFreeChart topJFC = templater.getChart();
			
			JFreeChart bottomJFC = templater.getChart2();
			boolean hasBottomChart = bottomJFC != null;
			data.put("hasBottomChart", hasBottomChart);
			
			CharArrayWriter out = new CharArrayWriter();
			freeMarkerConfig.setClassForTemplateLoading(QosReportGenerator.class, "templates");
			Template template = freeMarkerConfig.getTemplate(templateName);
			template.process(data, out);
			out.close();
			String htmlString = new String(out.toCharArray());
			outputDir.mkdirs();
			ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
			
			try {
	
				File topChartImage = new File(outputDir,"top.png");
				ImageIO.write(draw(topJFC, 720, 320), "png", topChartImage);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(),e);
			}
			
			if(bottomJFC != null){
				try {
					File bottomChartImage = new File(outputDir, "bottom.png"); 
					ImageIO.write(draw(bottomJFC, 720, 320), "png", bottomChartImage);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
			
			ITextRenderer renderer = new ITextRenderer();
			SharedContext sharedContext = renderer.getSharedContext();
			sharedContext.setPrint(true);
			sharedContext.setInteractive(false);
			sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
			sharedContext.getTextRenderer().setSmoothingThreshold(0);
			renderer.setDocument(htFile);
			renderer.layout();
			OutputStream outputStream = new FileOutputStream(pdfFile);
			try {
				renderer.createPDF(outputStream);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(),e);
			}
			renderer.finishPDF();
			
			bo.flush();
			bo.close();
			LOGGER.info("Finished generating report at: "+outputDir.getPath());
			return htmlString;
		} catch (TemplateException e) {
			LOGGER.error("Failed to generate the report from the freemarker template.", e);
			return null;
		} catch (IOException e){
			LOGGER.error("Failed to write the topology image to file.", e);
			return null;
		} 
		
	}
	
	private String standardCollatePrintableGraph(SdfConfigManager configManager, Map<String, Object> data, QosTemplater templater, QosReport report, String deviceName, String ipAddress, QosReportParams params, boolean isServerReport, Configuration freeMarkerConfig, String templateName, File outputDir, String collationGroup, File collationLocation){
		data.put("reportType", report.getReportType());
		data.put("deviceName", deviceName);
		data.put("ipAddress", ipAddress);
		if(!QosReportType.DEVICE_INTERFACE_BW.equals(report.getReportType())) {
			data.put("interfaces", params.getDeviceInterface());
			InterfaceDirection direction = params.getDirection();
			if(direction != null){
				data.put("direction", direction);
			}else if(!data.containsKey("direction")) {
				data.put("direction", "BOTH");
			}
		}
		
		QosAbstractReportTemplater tsTemplater = (QosAbstractReportTemplater) templater;
		Collection<String> policies = null;
		if(InterfaceDirection.INPUT.equals(params.getDirection())){
			policies = tsTemplater.getResult().getInPolicyNames();
		}else if(InterfaceDirection.OUTPUT.equals(params.getDirection())){
			policies = tsTemplater.getResult().getOutPolicyNames();
		}
		if(policies != null && policies.size() > 0){
			data.put("policy", policies.iterator().next());
		}
		
		data.put("timeSeriesData", templater.getTimeSeriesJson());
		data.put("timeSeriesData2", templater.getTimeSeriesJson2());
		data.put("aggregateData", templater.getTimeSeriesJson());
		
		data.put("tableHeaders", templater.getHeaders());
		List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
		List<List<String>> cleanedRows = xmlCleanRows(rows);
		data.put("rawRows", cleanedRows);
		
		data.put("tableHeaders2", templater.getHeaders());
		List<List<String>> rows2 = templater.getRows2();
		List<List<String>> cleanedRows2 = xmlCleanRows(rows2);
		data.put("rawRows2", cleanedRows2);
		
		Gson gson = new Gson();
		int pageRowCount = 10;
		data.put("pageRowCount", pageRowCount);
		if(rows.size()>200){
			data.put("tableData", gson.toJson(rows.subList(0, 200)));
			data.put("pageCount", 20);
			data.put("tableData2", gson.toJson(rows2.subList(0, Math.min(200, rows2.size()))));
		}else{
			data.put("tableData", gson.toJson(rows));
			data.put("tableData2", gson.toJson(rows2));
			int pageCount = rows.size()/pageRowCount;
			int pageRemainder = rows.size()%pageRowCount;
			if(pageRemainder>0){
				pageCount++;
			}
			data.put("pageCount", pageCount);
		}
		
		if(rows.isEmpty()){
			data.put("hasData", false);
		}else{
			data.put("hasData", true);
		}
		
		data.put("chartType", params.getChartType());
		data.put("sortByDisplayName", getSortBy(report.getReportType(), params.getDirection()));
		data.put("sortBy", report.getName());
		if(report.getReportType() == QosReportType.INTERFACE){
			data.put("js_template", "qos/js/interface_qos_js.ftl");
		}else{
			data.put("js_template", "qos/js/qos_js.ftl");
			data.put("optionSeries", "stack: true, lines : { show: true, lineWidth: 0, fill: true }");
		}
		data.put("body_template", "qos/qos-report-body-printable-collate.ftl");
		data.put("isServerReport", isServerReport);
		data.put("enterprise", false);
		data.put("versionString", LanetAppVersionUtils.createVersionString());
		
		String topChart = "\""+report.getName()+"-top.png\"";
		String bottomChart = "\""+report.getName()+"-bottom.png\"";
		
		data.put("chartTopPng", topChart);
		data.put("chartBottomPng", bottomChart);
		
		try {
			JFreeChart topJFC = templater.getChartWithLegend();
			
			JFreeChart bottomJFC = templater.getChart2Withlegend();
			boolean hasBottomChart = bottomJFC != null;
			data.put("hasBottomChart", hasBottomChart);
			
			try {
				File topChartImage = new File(collationLocation,report.getName()+"-top.png");
				ImageIO.write(draw(topJFC, 680, 250), "png", topChartImage);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(),e);
			}
			
			if(bottomJFC != null){
				try {
					File bottomChartImage = new File(collationLocation,report.getName()+"-bottom.png"); 
					ImageIO.write(draw(bottomJFC, 680, 250), "png", bottomChartImage);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
			
			CharArrayWriter out = new CharArrayWriter();
			freeMarkerConfig.setClassForTemplateLoading(QosReportGenerator.class, "templates");
			Template template = freeMarkerConfig.getTemplate(templateName);
			template.process(data, out);
			out.close();
			String htmlString = new String(out.toCharArray());
			outputDir.mkdirs();
			ReportUtils2.appendReportToWindowsFile(htmlString, collationGroup+".html", collationLocation);
			LOGGER.info("Finished generating report at: "+outputDir.getPath());
			return htmlString;
		} catch (TemplateException e) {
			LOGGER.error("Failed to generate the report from the freemarker template.", e);
			return null;
		} catch (IOException e){
			LOGGER.error("Failed to write the topology image to file.", e);
			return null;
		} 
		
	}
	
	private String getDeviceName(DeviceSerial serial) {
		if(serial.getSerialString().isEmpty()) {
			return "All Devices";
		}
		if(historicalDeviceInfoService != null && historicalDeviceInfoService.hasHistoricalDeviceInfo(serial)){
			final HistoricalDeviceInfo2 deviceInfo2 = historicalDeviceInfoService.getHistoricalDeviceInfo(serial);
			if(deviceInfo2 != null){
				return deviceInfo2.getDeviceSystemName();
			}
		}
		return "";
	}
	
	private String getDeviceAddress(DeviceSerial serial) {
		if(serial.getSerialString().isEmpty()) {
			return "";
		}
		
		if(historicalDeviceInfoService != null){
			if(historicalDeviceInfoService.hasHistoricalDeviceInfo(serial)){
				final HistoricalDeviceInfo2 deviceInfo2 = historicalDeviceInfoService.getHistoricalDeviceInfo(serial);
				return deviceInfo2.getDeviceAddress().format();
			}
			return "";
		}else{
			return "";
		}
	}

	public void setService(HistoricalDeviceInfoService historicalDeviceInfoService) {
		this.historicalDeviceInfoService = historicalDeviceInfoService;
	} 
	
	public BufferedImage draw(JFreeChart chart, int width, int height){
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g2 = img.createGraphics();
	    chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
	    g2.dispose();
	    return img;
	}
	
	// Strips characters that are not valid in XML 1.0, then escapes the rest for the printable templates
	@SuppressWarnings("deprecation")
	private List<List<String>> xmlCleanRows(List<List<String>> rawRows){
		String xml10pattern = "[^"
	            + "\u0009\r\n"
	            + "\u0020-\uD7FF"
	            + "\uE000-\uFFFD"
	            + "\uD800\uDC00-\uDBFF\uDFFF"
	            + "]";
		
		List<List<String>> cleanedRows = new ArrayList<List<String>>();
		for(List<String> r : rawRows){
			List<String> cleanedR = new ArrayList<String>();
			for(String s : r){
				String escapedXml = "";
				if(s != null){
					escapedXml = s.replaceAll(xml10pattern, "");
				}
				
				String cleaned = StringEscapeUtils.escapeXml(escapedXml);
				if(cleaned == null){
					cleaned = "";
				}
				
				cleanedR.add(cleaned);
			}
			cleanedRows.add(cleanedR);
		}
		
		return cleanedRows;
	}
	
	private static String getSortBy(QosReportType reportType, InterfaceDirection direction) {
		ValidationUtils.checkNull(reportType);
		
		switch (reportType) {
		case TOP_N_CPU_USAGE:
		case TOP_N_MEMORY_USAGE:
			return QosSortBy.AVG_PERCENT.getDisplayName();
		case TOP_N_INTERFACE:
		case TOP_N_CLASS:
		case TOP_N_CLASS_DROP:
			if(direction == null){
				return QosSortBy.NAME.getDisplayName();
			}
			switch (direction) {
			case INPUT:
				return QosSortBy.INPUT_BW.getDisplayName();
			case OUTPUT:
				return QosSortBy.OUTPUT_BW.getDisplayName();
			default:
				break;
			}
		case TOP_N_INTERFACE_DROP:
			if(direction == null){
				return QosSortBy.NAME.getDisplayName();
			}
			switch (direction) {
			case INPUT:
				return QosSortBy.INPUT_DROPS.getDisplayName();
			case OUTPUT:
				return QosSortBy.OUTPUT_DROPS.getDisplayName();
			default:
				break;
			}
		default:
			return QosSortBy.NAME.getDisplayName();
		}
	}
	
}
