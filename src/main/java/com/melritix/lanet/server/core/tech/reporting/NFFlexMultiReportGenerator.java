/*
 * Turns a multi-dataset flex flow report, supplied by NFFlexMultiReportTemplaterImpl, into
 * FreeMarker HTML through four public generators. Each generator builds its own data model from
 * the same parameters: device, dates, filters, escaped table rows, sort order and chart data.
 * generateReport writes an interactive index.html with paged JSON tables. generatePrintableReport
 * draws each dataset's chart to PNG, writes printable_index.html and renders that file to a PDF,
 * while generatePrintableCollatedReport only returns its HTML and generateCollateReport appends it
 * to a shared group file. No state is kept between calls apart from the logger, and each generator
 * returns null when its template cannot be loaded or processed.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.gson.Gson;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.text.CommonRegexPatterns;
import com.melritix.lanet.server.web.ReportResource;
import com.lowagie.text.DocumentException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Has no fields besides the logger; every generator call builds a fresh FreeMarker configuration
 * and data map, so one instance can serve repeated calls.
 */
public class NFFlexMultiReportGenerator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Builds the interactive report: it fills the data map from the templater and parameters,
	 * processes templateName, and writes the result as index.html in outputDir. Returns the HTML,
	 * or null if loading or processing the template fails. If only the file write fails, the error
	 * is logged and the rendered HTML is still returned.
	 */
	public String generateReport(SdfConfigManager configManager, String templateName, NFFlexMultiReportTemplaterImpl templater, File outputDir, boolean isServerReport) {
		// A new configuration is built on every call, rooted at "templates" relative to
		// ReportNameListPage.
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig( ReportNameListPage.class, "templates" );

		Map<String, Object> data = new HashMap<String, Object>();

		ReportDefinition reportDefinition = templater.getReportDefinition();
		data.put("reportName", reportDefinition.getReportName());

		data.put("reportUrl", ReportResource.getReportUrl(outputDir));

		NetFlowReportParameters params = templater.getNetFlowReportParameters();
		String reportName = params.getSavedReportName();
		DataDirection direction = params.getDirection();
		// The direction read from the parameters is replaced, so every report carries
		// INBOUND_AND_OUTBOUND whatever was requested.
		direction = DataDirection.INBOUND_AND_OUTBOUND;

		data.put("reportCustomName", reportName);
		// For reports judged weekly or monthly from outputDir, the PDF name is the directory name;
		// otherwise it is the saved report name.
		boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
		data.put("pdfReportName", isWeeklyReport ? outputDir.getName() : reportName);

		data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate()));
		data.put("timePeriod", params.getReportRange().getDisplayName());

		List<String> datasetNames = new ArrayList<String>();
		// Names are fetched by index from 0 to count minus 1, so this list lines up with the
		// per-dataset rows and table JSON built below.
		for (int i=0; i < templater.getNumberOfDatasets(); i++) {
			datasetNames.add(templater.getDatasetNameMap(Integer.valueOf(i)));
		}
		data.put("datasetNames", datasetNames);

		DeviceSerial serial = params.getDeviceSerial();
		DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

		String deviceName;
		String ipAddress;
		// Without device info, only the all-devices serial gets a label; any other unknown serial
		// leaves both name and address blank instead of failing.
		if (deviceInfo == null) {
			if(ReportingConstants.ALL_DEVICES_SERIAL.equals(serial)) {
				deviceName = "All Devices";
			}
			else {
				deviceName = "";
			}

			ipAddress = "";
		}
		else {
			// The address chain is not null-checked, so a known device is expected to have an IPv4
			// address.
			ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
			deviceName = deviceInfo.getHostName();
		}


		// absolutePath is "" for local reports and "/" for server ones; server reports also get
		// reportDay.
		data.put("absolutePath", "");
		if (isServerReport) {
			data.put("absolutePath", "/");
			Calendar calendar = Calendar.getInstance();
			// Weekly or monthly reports take their day from the end of the range, others from the
			// start. Calendar.MONTH counts from 0, hence the +1, so the third month gives 3.
			// Neither part is zero padded, so single digits stay one character.
			calendar.setTime(isWeeklyReport ? params.getEndDate() : params.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			data.put("reportDay", year + "/" + month + "/" + day);
		}

		// The substring tests below are case-sensitive. A search such as "device = x" blanks the
		// device name, and any search containing "interface" blanks the interface name.
		String flexSearchString = sanitizeFlexSearchString(params.getFlexSearchString());
		data.put("reportType", reportDefinition.getReportType());
		data.put("deviceName",flexSearchString.contains("device") ? "" : deviceName);
		data.put("ipAddress",ipAddress);
		data.put("interfaces",flexSearchString.contains("interface") ? "" : params.getInterfaceName());
		data.put("direction",direction);
		data.put("filter", params.getDisplayFilter().getName());
		data.put("flexFilters", flexSearchString);
		data.put("timeSeriesData", templater.getTimeSeriesJsons());
		data.put("aggregateData", templater.getAggregateJsons());
		data.put("tableHeaders", templater.getHeaders());

		// allRows is nested as dataset, row, then cell. cleanedAllRows mirrors that shape with
		// every cell cleaned, while allRows itself stays unchanged and is reused for the JSON
		// below.
		List<List<List<String>>> allRows = templater.getRows();
		List<List<List<String>>> cleanedAllRows = new ArrayList<List<List<String>>>();

		for (List<List<String>> rows: allRows) {
			List<List<String>> cleanedRows = new ArrayList<List<String>>();
			for (List<String> sRow: rows) {
				List<String> cleanedRow = new ArrayList<String>();
				for (String cell: sRow) {

                    // remove invalid XML characters from the report data, then apply XML escaping
                    String escapedXml = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(cell).replaceAll(" ");
					// For example, after stripping, a cell "a<b & c" becomes "a&lt;b &amp; c".
					String cleaned = StringEscapeUtils.escapeXml(escapedXml);
					cleanedRow.add(cleaned);
				}
				cleanedRows.add(cleanedRow);
			}
			cleanedAllRows.add(cleanedRows);
		}
		data.put("rawRows", cleanedAllRows);

		data.put("flowTech", getFlowTechnologyTypesAsString(params));

        Gson gson = new Gson();
        // Ten rows per page. Because at most 200 rows are kept per dataset, a dataset never shows
        // more than 20 pages.
        int pageRowCount = 10;

        data.put("pageRowCount", pageRowCount);

        List<String> tableDataJsons = new ArrayList<String>();
        List<Integer> datasetPageCounts = new ArrayList<Integer>();
        List<Boolean> datasetHasData = new ArrayList<Boolean>();
        List<String> datasetChartType = new ArrayList<String>();

        // getRows must hold at least one list per dataset, since it is indexed by the dataset
        // count rather than by its own size.
        for (int i = 0; i < templater.getNumberOfDatasets(); i++) {
        	List<List<String>> rows = allRows.get(i);
        	if (rows.size() > 200) {
        		// The JSON is built from the uncleaned rows, so these cells carry no XML escaping,
        		// only Gson's own JSON string escaping. Rows past the first 200 are dropped, and
        		// the page count is fixed at 200 / 10.
        		tableDataJsons.add(gson.toJson(rows.subList(0, 200)));
        		datasetPageCounts.add(20);
        	} else {
        		tableDataJsons.add(gson.toJson(rows));
        		// Pages are rows divided by 10, rounded up. For example, 23 rows give 2 with
        		// remainder 3, so 3 pages; 0 rows give 0 pages.
        		int pageCount = rows.size() / pageRowCount;
        		int pageRemainder = rows.size() % pageRowCount;
        		if (pageRemainder > 0) {
        			++pageCount;
        		}
        		datasetPageCounts.add(pageCount);
        	}
        	datasetHasData.add(!rows.isEmpty());
        }
        datasetChartType.add(params.getChartType() == null ? "" : params.getChartType().getDisplayName());

        data.put("tableData", tableDataJsons);
        data.put("pageCounts", datasetPageCounts);
        // hasData is always true here, whatever the rows contain.
        data.put("hasData", true);
        data.put("chartType", params.getChartType() != null ? params.getChartType().getDisplayName() : "");
        // The definition's default must be non-null when no sort order is set, otherwise the
        // getDisplayString call below throws.
        TotalDataSortBy totalDataSortBy = params.getSortBy();
        if(totalDataSortBy == null) {
            // use the report definition's default sort by value
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        data.put("sortByDisplayName", totalDataSortBy.getDisplayString());
        data.put("sortBy", totalDataSortBy.name());

		// The switch has only a default branch, so every report type gets the same fixed script
		// and body template paths. templateName is the template actually processed, and it
		// receives these two paths as data.
		switch ( reportDefinition.getReportType() ) {
			default:
				data.put( "js_template", "netflow/js/netflow_multi_js.ftl" );
				data.put( "body_template", "netflow/netflow_report_multi_body.ftl" );
                data.put( "isServerReport", isServerReport);
                data.put("enterprise", false);
				data.put("versionString", LanetAppVersionUtils.createVersionString());

				String htmlString = null;
				try {
					// Rendering goes entirely into memory before anything is written, so a
					// template error leaves no partial index.html behind.
					CharArrayWriter out = new CharArrayWriter();
					Template template = freeMarkerConfig.getTemplate(templateName);
					template.process(data, out);
					out.close();
					htmlString = new String(out.toCharArray());
					// mkdirs has no effect on an existing directory. It runs before the write so
					// that a fresh report path works.
					outputDir.mkdirs();
					ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);

					LOGGER.info("Finished generating report at: " + outputDir.getPath());
		        } catch (TemplateException e) {
		        	LOGGER.error("Failed to generate the report from the freemarker template.", e);
		        } catch (IOException e) {
		        	LOGGER.error("Failed to write the topology image to file.", e);
		        }
				return htmlString;
		}

	}

	/**
	 * Called by all four generators before the "device" and "interface" checks. Since only '&'
	 * changes, those words match the same as in the raw string.
	 */
	private static String sanitizeFlexSearchString(String flexSearchString) {
		// Only '&' is escaped, so the value can sit in the XHTML output. Other markup characters
		// pass through unchanged, and text that already contains "&amp;" becomes "&amp;amp;". A
		// null search string throws NullPointerException here, so callers must supply at least an
		// empty string.
		return flexSearchString.replace("&","&amp;");
	}

	/**
	 * Builds the printable report. It draws each dataset's chart to PNG files in outputDir,
	 * processes templateName into printable_index.html there, then renders that file into pdfFile.
	 * Returns the HTML, or null if the template fails. A PDF failure is logged, keeps a
	 * time-stamped copy of the HTML when copying succeeds, and still returns the HTML.
	 */
	public String generatePrintableReport(SdfConfigManager configManager, String templateName, NFFlexMultiReportTemplaterImpl templater, File outputDir, File pdfFile, boolean isServerReport, boolean isCollation, FileLocations fileLocations) {
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig( ReportNameListPage.class, "templates" );

		Map<String, Object> data = new HashMap<String, Object>();

		ReportDefinition reportDefinition = templater.getReportDefinition();

		// The directory must exist before the loop below writes chart images into it.
		outputDir.mkdirs();

		// Every chart image is 680 by 250 pixels.
		int chartW = 680;
		int chartH = 250;

		// A null saved name becomes "" so the template always finds the key; the two collated
		// generators leave the key out instead.
		String customName = templater.getNetFlowReportParameters().getSavedReportName();
		if (customName != null) {
			data.put("reportCustomName", customName);
		}
		else {
			data.put("reportCustomName", "");
		}

		data.put("reportName", reportDefinition.getReportName());

		NetFlowReportParameters params = templater.getNetFlowReportParameters();
		DataDirection direction = params.getDirection();
		// As in generateReport, the requested direction is replaced by INBOUND_AND_OUTBOUND.
		direction = DataDirection.INBOUND_AND_OUTBOUND;

		data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate()));
		data.put("timePeriod", params.getReportRange().getDisplayName());

		DeviceSerial serial = params.getDeviceSerial();
		DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

		String deviceName;
		String ipAddress;
		if (deviceInfo == null) {
			if(ReportingConstants.ALL_DEVICES_SERIAL.equals(serial)) {
				deviceName = "All Devices";
			}
			else {
				deviceName = "";
			}

			ipAddress = "";
		}
		else {
			ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
			deviceName = deviceInfo.getHostName();
		}

		data.put("absolutePath", "");
		if (isServerReport) {
			data.put("absolutePath", "/");
			Calendar calendar = Calendar.getInstance();
			// Unlike generateReport, the day always comes from the start date, weekly or not.
			calendar.setTime(params.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			data.put("reportDay", year + "/" + month + "/" + day);
		}

		String flexSearchString = sanitizeFlexSearchString(params.getFlexSearchString());
		// Here the flex string is also stripped of invalid XML characters, because it ends up in
		// the XHTML that the PDF renderer parses.
		flexSearchString = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(flexSearchString).replaceAll(" ");
		List<String> absoluteImageLocationNames = new ArrayList<String>();

		List<String> datasetNames = new ArrayList<String>();

		String baseImageName = reportDefinition.getReportName();
		for (int i=0; i < templater.getNumberOfDatasets(); i++) {
			// File names are the report name plus the index, for example "Top Apps0.png" and "Top
			// Apps1.png". imgFiles holds only these bare names, which the HTML written to the same
			// directory resolves.
			String imgFileName = baseImageName + i + ".png";
			File file = new File(outputDir.getAbsolutePath(), imgFileName);

			try {
				ImageIO.write( draw(templater.getPrintableChart(Integer.valueOf(i)), chartW, chartH), "png", file);
				// If writing a chart fails, its file name is still listed but its dataset name is
				// not. The two lists can then differ in length and no longer pair up by index.
				// Exceptions other than IOException from drawing are not caught.
				datasetNames.add(templater.getDatasetNameMap(Integer.valueOf(i)));
	        } catch (IOException e1) {
	        	LOGGER.error("", e1);
			}
			absoluteImageLocationNames.add(imgFileName);

		}

		// The template resolves shared images through this relative prefix; isCollation selects
		// one prefix and standalone output the other.
		if (isCollation) {
			data.put("resourceFiles","../../LiveActionWebServer/public/images/");
		}
		else {
			data.put("resourceFiles","../../../../public/images/");
		}

		data.put("imgFiles", absoluteImageLocationNames);
		data.put("datasetNames", datasetNames);
		data.put("reportType", reportDefinition.getReportType());
		data.put("deviceName",flexSearchString.contains("device") ? "" : deviceName);
		data.put("ipAddress",ipAddress);
		data.put("interfaces",flexSearchString.contains("interface") ? "" : params.getInterfaceName());
		data.put("direction",direction);
		data.put("filter", params.getDisplayFilter().getName());
		data.put("flexFilters", flexSearchString);
		data.put("timeSeriesData", templater.getTimeSeriesJsons());
		data.put("aggregateData", templater.getAggregateJsons());
		data.put("tableHeaders", templater.getHeaders());

		List<List<List<String>>> allRows = templater.getRows();
		List<List<List<String>>> cleanedAllRows = new ArrayList<List<List<String>>>();

		for (List<List<String>> rows: allRows) {
			List<List<String>> cleanedRows = new ArrayList<List<String>>();
			for (List<String> sRow: rows) {
				List<String> cleanedRow = new ArrayList<String>();
				for (String cell: sRow) {

                    // remove invalid XML characters from the report data, then apply XML escaping
                    String escapedXml = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(cell).replaceAll(" ");
                    String cleaned = StringEscapeUtils.escapeXml(escapedXml);
                    cleanedRow.add(cleaned);
				}
				cleanedRows.add(cleanedRow);
			}
			cleanedAllRows.add(cleanedRows);
		}
		data.put("rawRows", cleanedAllRows);

		data.put("flowTech", getFlowTechnologyTypesAsString(params));
		// Unlike generateReport, hasData is false when getRows returns no datasets at all.
		// Datasets whose row lists are empty still count as data.
		data.put("hasData", !allRows.isEmpty());
        data.put("chartType", params.getChartType() == null ? "" : params.getChartType().getDisplayName());
        TotalDataSortBy totalDataSortBy = params.getSortBy();
        if(totalDataSortBy == null) {
            // use the report definition's default sort by value
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        data.put("sortByDisplayName", totalDataSortBy.getDisplayString());
        data.put("sortBy", totalDataSortBy.name());

		switch ( reportDefinition.getReportType() ) {
			default:
				data.put( "js_template", "netflow/js/netflow_multi_js.ftl" );
				data.put( "body_template", "netflow/netflow_report_multi_printable_body_original.ftl" );
		        data.put("isServerReport", isServerReport);
		        data.put("enterprise", false);
				data.put("versionString", LanetAppVersionUtils.createVersionString());

				// The renderer reads this file back from disk rather than taking the string, so
				// the HTML must be written before rendering starts.
				File htFile = new File(outputDir.getAbsolutePath(),"printable_index.html");

				String htmlString = null;
				try {
					CharArrayWriter out = new CharArrayWriter();
					Template template = freeMarkerConfig.getTemplate(templateName);
					template.process(data, out);
					out.close();
					htmlString = new String(out.toCharArray());

					if (!outputDir.exists()) {
						outputDir.mkdirs();
					}

					ReportUtils2.writeReportToWindowsFile( htmlString, htFile.getName(), outputDir );
					try {
						// render the written HTML file to the PDF file
						ITextRenderer renderer = new ITextRenderer();
						// The file is loaded as XHTML, so malformed markup fails here and reaches
						// the fallback below.
						renderer.setDocument(htFile);
						renderer.layout();

						// try-with-resources closes the stream once createPDF returns. A
						// DocumentException is logged here and does not reach the fallback copy.
						try ( OutputStream outputStream = new FileOutputStream(pdfFile) ) {
							renderer.createPDF(outputStream);
							LOGGER.info("Finished generating report at: {}", () -> outputDir.getPath());
						} catch (DocumentException e) {
							LOGGER.error("Exception while generating the report PDF file.", e);
						}

						renderer.finishPDF();
					} catch (final Exception e) {
						// Any other failure in loading, layout or output keeps a copy of the
						// source HTML with a time-stamp prefix. The failing input is then kept
						// even after printable_index.html is rewritten.
						final String fileName = StringUtils.getDateTimeStringForFileName(System.currentTimeMillis()) + "_" + htFile.getName();
						final File copiedFile = new File(outputDir, fileName);
						try {
							FileUtils.copyFile(htFile, copiedFile);
							LOGGER.error(() -> String.format("Exception while generating the report PDF file. A copy of the source HTML file was saved at %s.", copiedFile.getAbsolutePath()), e);
						} catch (IOException ioe) {
							// If the copy also fails, the PDF error and the copy error are logged
							// separately.
							LOGGER.error("Exception while generating the report PDF file.", e);
							LOGGER.error("Exception while creating a copy of the PDF source file.", ioe);
						}
					}
		        } catch (TemplateException e) {
		        	LOGGER.error("() -> Failed to generate the report from the freemarker template.", e);
		        } catch (IOException e) {
		        	LOGGER.error(() -> "Failed to write the topology image to file.", e);
		        }
				// Returns the HTML whenever the template rendered, even if the PDF step failed.
				return htmlString;
		}
	}

	/**
	 * Uses the same data model as generatePrintableReport with the printable body template, but
	 * writes no HTML or PDF. Chart PNGs still go to outputDir, and the HTML is only returned. A
	 * null saved name leaves reportCustomName unset.
	 */
	public String generatePrintableCollatedReport(SdfConfigManager configManager, String templateName, NFFlexMultiReportTemplaterImpl templater, File outputDir, File pdfFile, boolean isServerReport, boolean isCollation, FileLocations fileLocations) {
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig( ReportNameListPage.class, "templates" );

		Map<String, Object> data = new HashMap<String, Object>();

		ReportDefinition reportDefinition = templater.getReportDefinition();

		outputDir.mkdirs();

		int chartW = 680;
		int chartH = 250;

		String customName = templater.getNetFlowReportParameters().getSavedReportName();
		if (customName != null) {
			data.put("reportCustomName", customName);
		}

		data.put("reportName", reportDefinition.getReportName());

		NetFlowReportParameters params = templater.getNetFlowReportParameters();
		DataDirection direction = params.getDirection();
		direction = DataDirection.INBOUND_AND_OUTBOUND;

		data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate()));
		data.put("timePeriod", params.getReportRange().getDisplayName());

		// showTable is put only for AGGREGATION charts; for other chart types the key is absent
		// rather than false.
		if (params.getChartType() == ChartType.AGGREGATION) {
			data.put("showTable", true);
		}


		DeviceSerial serial = params.getDeviceSerial();
		DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

		String deviceName;
		String ipAddress;
		if (deviceInfo == null) {
			if(ReportingConstants.ALL_DEVICES_SERIAL.equals(serial)) {
				deviceName = "All Devices";
			}
			else {
				deviceName = "";
			}

			ipAddress = "";
		}
		else {
			ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
			deviceName = deviceInfo.getHostName();
		}

		data.put("absolutePath", "");
		if (isServerReport) {
			data.put("absolutePath", "/");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(params.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			data.put("reportDay", year + "/" + month + "/" + day);
		}

		String flexSearchString = sanitizeFlexSearchString(params.getFlexSearchString());
		flexSearchString = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(flexSearchString).replaceAll(" ");
		List<String> absoluteImageLocationNames = new ArrayList<String>();

		List<String> datasetNames = new ArrayList<String>();

		String baseImageName = reportDefinition.getReportName();
		for (int i=0; i < templater.getNumberOfDatasets(); i++) {
			String imgFileName = baseImageName + i + ".png";
			File file = new File(outputDir.getAbsolutePath(), imgFileName);

			try {
				ImageIO.write( draw(templater.getPrintableChart(Integer.valueOf(i)), chartW, chartH), "png", file);
				datasetNames.add(templater.getDatasetNameMap(Integer.valueOf(i)));
	        } catch (IOException e1) {
	        	LOGGER.error("", e1);
			}
			// As in generatePrintableReport, a failed chart write keeps the file name but drops
			// the dataset name.
			absoluteImageLocationNames.add(imgFileName);

		}

		if (isCollation) {
			data.put("resourceFiles","../../LiveActionWebServer/public/images/");
		}
		else {
			data.put("resourceFiles","../../../../public/images/");
		}

		data.put("imgFiles", absoluteImageLocationNames);
		data.put("datasetNames", datasetNames);
		data.put("reportType", reportDefinition.getReportType());
		data.put("deviceName",flexSearchString.contains("device") ? "" : deviceName);
		data.put("ipAddress",ipAddress);
		data.put("interfaces",flexSearchString.contains("interface") ? "" : params.getInterfaceName());
		data.put("direction",direction);
		data.put("filter", params.getDisplayFilter().getName());
		data.put("flexFilters", flexSearchString);
		data.put("timeSeriesData", templater.getTimeSeriesJsons());
		data.put("aggregateData", templater.getAggregateJsons());
		data.put("tableHeaders", templater.getHeaders());
		List<List<List<String>>> allRows = templater.getRows();
		List<List<List<String>>> cleanedAllRows = new ArrayList<List<List<String>>>();

		for (List<List<String>> rows: allRows) {
			List<List<String>> cleanedRows = new ArrayList<List<String>>();
			for (List<String> sRow: rows) {
				List<String> cleanedRow = new ArrayList<String>();
				for (String cell: sRow) {

                    // remove invalid XML characters from the report data, then apply XML escaping
                    String escapedXml = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(cell).replaceAll(" ");
                    String cleaned = StringEscapeUtils.escapeXml(escapedXml);
                    cleanedRow.add(cleaned);
				}
				cleanedRows.add(cleanedRow);
			}
			cleanedAllRows.add(cleanedRows);
		}
		data.put("rawRows", cleanedAllRows);

		data.put("flowTech", getFlowTechnologyTypesAsString(params));
		// hasData is false only when there are no datasets at all.
		data.put("hasData", !allRows.isEmpty());
        data.put("chartType", params.getChartType() == null ? "" : params.getChartType().getDisplayName());
        TotalDataSortBy totalDataSortBy = params.getSortBy();
        if(totalDataSortBy == null) {
            // use the report definition's default sort by value
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        data.put("sortByDisplayName", totalDataSortBy.getDisplayString());
        data.put("sortBy", totalDataSortBy.name());

		switch ( reportDefinition.getReportType() ) {
			default:
				data.put( "js_template", "netflow/js/netflow_multi_js.ftl" );
				data.put( "body_template", "netflow/netflow_report_multi_printable_body.ftl" );
				data.put( "isServerReport", isServerReport);
		        data.put("enterprise", false);
				data.put("versionString", LanetAppVersionUtils.createVersionString());

				String htmlString = null;
				try {
					CharArrayWriter out = new CharArrayWriter();
					Template template = freeMarkerConfig.getTemplate(templateName);
					template.process(data, out);
					out.close();
					htmlString = new String(out.toCharArray());
					// A horizontal rule is appended after rendering, so sections returned by
					// successive calls are divided when they are joined.
					htmlString = htmlString + "<hr/>";

					LOGGER.info("Finished generating report at: " + outputDir.getPath());
		        } catch (TemplateException e) {
		        	LOGGER.error("Failed to generate the report from the freemarker template.", e);
		        } catch (IOException e) {
		        	LOGGER.error("Failed to write the topology image to file.", e);
		        }
				return htmlString;
		}
	}

	/**
	 * Collated variant: chart PNGs and HTML both go to collationLocation. The HTML is appended to
	 * the group file named collationGroupName plus ".html", so group "weekly" gives "weekly.html",
	 * and each call adds one section to that file. outputDir is created but used only in the log
	 * message.
	 */
	public String generateCollateReport(SdfConfigManager configManager, String templateName, NFFlexMultiReportTemplaterImpl templater, File outputDir, File pdfFile, boolean isServerReport,  File collationLocation, String collationGroupName,  FileLocations fileLocations) {
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig( ReportNameListPage.class, "templates" );

		Map<String, Object> data = new HashMap<String, Object>();

		ReportDefinition reportDefinition = templater.getReportDefinition();

		outputDir.mkdirs();

		int chartW = 680;
		int chartH = 250;

		String customName = templater.getNetFlowReportParameters().getSavedReportName();
		if (customName != null) {
			data.put("reportCustomName", customName);
		}

		data.put("reportName", reportDefinition.getReportName());

		NetFlowReportParameters params = templater.getNetFlowReportParameters();
		DataDirection direction = params.getDirection();
		direction = DataDirection.INBOUND_AND_OUTBOUND;

		data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(params.getStartDate(), params.getEndDate()));
		data.put("timePeriod", params.getReportRange().getDisplayName());
		if (params.getChartType() == ChartType.AGGREGATION) {
			data.put("showTable", true);
		}

		DeviceSerial serial = params.getDeviceSerial();
		DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

		String deviceName;
		String ipAddress;
		if (deviceInfo == null) {
			if(ReportingConstants.ALL_DEVICES_SERIAL.equals(serial)) {
				deviceName = "All Devices";
			}
			else {
				deviceName = "";
			}

			ipAddress = "";
		}
		else {
			ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
			deviceName = deviceInfo.getHostName();
		}

		data.put("absolutePath", "");
		if (isServerReport) {
			data.put("absolutePath", "/");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(params.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			data.put("reportDay", year + "/" + month + "/" + day);
		}

		String flexSearchString = sanitizeFlexSearchString(params.getFlexSearchString());
		flexSearchString = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(flexSearchString).replaceAll(" ");
		List<String> absoluteImageLocationNames = new ArrayList<String>();

		List<String> datasetNames = new ArrayList<String>();

		for (int i=0; i < templater.getNumberOfDatasets(); i++) {
			String imgFileName = reportDefinition.getReportName() + i + ".png";
			// Images are named by report name plus index inside the shared collationLocation, so
			// reports with the same name write the same image file names there.
			File file = new File(collationLocation, imgFileName);

			try {
				ImageIO.write( draw(templater.getPrintableChart(Integer.valueOf(i)), chartW, chartH), "png", file);
				datasetNames.add(templater.getDatasetNameMap(Integer.valueOf(i)));
	        } catch (IOException e1) {
	        	LOGGER.error("", e1);
			}
			absoluteImageLocationNames.add(imgFileName);

		}

		// The image prefix is fixed to the collation one, since this method takes no isCollation
		// flag.
		data.put("resourceFiles", "../../LiveActionWebServer/public/images/");

		data.put("imgFiles", absoluteImageLocationNames);
		data.put("datasetNames", datasetNames);
		data.put("reportType", reportDefinition.getReportType());
		data.put("deviceName",flexSearchString.contains("device") ? "" : deviceName);
		data.put("ipAddress",ipAddress);
		data.put("interfaces",flexSearchString.contains("interface") ? "" : params.getInterfaceName());
		data.put("direction",direction);
		data.put("filter", params.getDisplayFilter().getName());
		data.put("flexFilters", flexSearchString);
		data.put("timeSeriesData", templater.getTimeSeriesJsons());
		data.put("aggregateData", templater.getAggregateJsons());
		data.put("tableHeaders", templater.getHeaders());
		List<List<List<String>>> allRows = templater.getRows();
		List<List<List<String>>> cleanedAllRows = new ArrayList<List<List<String>>>();

		for (List<List<String>> rows: allRows) {
			List<List<String>> cleanedRows = new ArrayList<List<String>>();
			for (List<String> sRow: rows) {
				List<String> cleanedRow = new ArrayList<String>();
				for (String cell: sRow) {

                    // remove invalid XML characters from the report data, then apply XML escaping
                    String escapedXml = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(cell).replaceAll(" ");
                    String cleaned = StringEscapeUtils.escapeXml(escapedXml);
                    cleanedRow.add(cleaned);
				}
				cleanedRows.add(cleanedRow);
			}
			cleanedAllRows.add(cleanedRows);
		}
		data.put("rawRows", cleanedAllRows);

		data.put("flowTech", getFlowTechnologyTypesAsString(params));
		data.put("hasData", !allRows.isEmpty());
        data.put("chartType", params.getChartType() == null ? "" : params.getChartType().getDisplayName());
        TotalDataSortBy totalDataSortBy = params.getSortBy();
        if(totalDataSortBy == null) {
            // use the report definition's default sort by value
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        data.put("sortByDisplayName", totalDataSortBy.getDisplayString());
        data.put("sortBy", totalDataSortBy.name());


		switch ( reportDefinition.getReportType() ) {
			default:
				data.put( "js_template", "netflow/js/netflow_multi_js.ftl" );
				data.put( "body_template", "netflow/netflow_report_multi_printable_body.ftl" );
		        data.put("isServerReport", isServerReport);
		        data.put("enterprise", false);
				data.put("versionString", LanetAppVersionUtils.createVersionString());

				String htmlString = null;
				try {
					CharArrayWriter out = new CharArrayWriter();
					Template template = freeMarkerConfig.getTemplate(templateName);
					template.process(data, out);
					out.close();
					htmlString = new String(out.toCharArray());

					// Appending rather than overwriting lets several reports build up one group
					// file; the order of calls sets the order of sections.
					ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName + "." + "html", collationLocation);

					LOGGER.info("Finished generating report at: " + outputDir.getPath());
		        } catch (TemplateException e) {
		        	LOGGER.error("Failed to generate the report from the freemarker template.", e);
		        } catch (IOException e) {
		        	LOGGER.error("Failed to write the topology image to file.", e);
		        }
				return htmlString;
		}
	}

	/**
	 * Paints the chart onto an opaque RGB image of exactly width by height pixels. The chart fills
	 * the whole rectangle from the origin, and the graphics context is disposed once drawing ends.
	 */
	private static BufferedImage draw(JFreeChart chart, int width, int height) {
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );

        Graphics2D g2 = img.createGraphics();

        chart.draw( g2, new Rectangle2D.Double(0, 0, width, height) );

        g2.dispose();

        return img;

    }


	/**
	 * Joins the display names of the flow technology types with ", ". The loop appends ", " after
	 * each name, then everything from the last comma on is cut. For example, [A, B] builds "A, B,
	 * " and returns "A, B". The appended comma is always the last one, so commas inside names
	 * survive. An empty collection returns "".
	 */
	private static String getFlowTechnologyTypesAsString(NetFlowReportParameters parameters) {
		ValidationUtils.checkNull(parameters);
		StringBuffer buffer = new StringBuffer();
		for(FlowTechnologyType type: parameters.getFlowTechnologyTypes()) {
			buffer.append(type.getDisplayName());
			buffer.append(", ");
		}
		String joined = buffer.toString();
		return joined.isEmpty() ? "" : joined.substring(0, joined.lastIndexOf(','));
	}
}
