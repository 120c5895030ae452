/*
 * Fills a FreeMarker data model from a LanReportTemplater's report, headers, rows and time-series
 * JSON, then renders a named template into HTML. The three generate methods repeat the same
 * model-building steps and differ in template body, row limits and output. generateReport writes
 * index.html. generatePrintableReport writes index_printable.html and chart.png, then lays out
 * that HTML file into a PDF with ITextRenderer. generateCollateReport appends its HTML to a shared
 * group file and writes a legend chart beside it. draw rasterises the charts for both of the
 * latter.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.gson.Gson;
import com.melritix.lanet.client.ui.qos.reporting.B64ImgReplacedElementFactory;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.LanReportGroupNames;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.server.core.lan.reporting.LanReportTemplater;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Has no instance fields, so every call builds its own FreeMarker configuration and data model.
 */
public class LanReportGenerator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Renders the template to outputDir/index.html and returns the HTML, or null when loading or
	 * processing the template throws; every exception is logged here, none is propagated.
	 */
	public String generateReport(SdfConfigManager configManager, String templateName, LanReportTemplater templater, File outputDir,
			boolean isServerReport) {

		// A fresh FreeMarker configuration is built on every call, keyed to ReportNameListPage and
		// the "templates" path.
		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");

		Map<String, Object> data = new HashMap<String, Object>();

		LanReport report = templater.getReport();

		String reportName = report.getName();

		data.put("reportCustomName", reportName);

		// Decided from the output directory and used only below, to choose which report date
		// becomes reportDay.
		boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
		data.put("pdfReportName", outputDir.getName());
		data.put("reportName", report.getReportType().getDisplayName());
		data.put("reportUrl", ReportResource.getReportUrl(outputDir));

		LanReportParams params = report.getReportParams();

		data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));

		data.put("timePeriod", report.getReportRange().getDisplayName());

		String deviceName = "";
		String ipAddress = "";

		// getGroupName must be non-null here. For a device report whose serial has no DeviceInfo,
		// deviceName and ipAddress stay empty strings rather than null.
		if (report.getGroupName().equals(LanReportGroupNames.SYSTEM)) {
			deviceName = "All devices";
			ipAddress = "N/A";
		} else {
			DeviceInfo deviceInfo = configManager.getDeviceInfo(params.getDeviceSerial());
			if (deviceInfo != null) {
				deviceName = deviceInfo.getHostName();
				// Assumes a found device has an address with an IPv4 part; either being null
				// throws and aborts the method before rendering.
				ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
			}
		}

		// Defaults to empty for local reports; server reports override it with "/" just below.
		data.put("absolutePath", "");

		if (isServerReport) {
			data.put("absolutePath", "/");

			Calendar calendar = Calendar.getInstance();
			// Weekly and monthly reports are dated by their end date, all others by their start
			// date.
			calendar.setTime(isWeeklyReport ? report.getEndDate() : report.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1. Month index 2 and day 5 give
			// "<year>/3/5", with no zero padding.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			data.put("reportDay", year + "/" + month + "/" + day);
		}

		data.put("reportType", report.getReportType());
		data.put("deviceName", deviceName);
		data.put("ipAddress", ipAddress);
		data.put("direction", params.getDirection());

		data.put("timeSeriesData", templater.getTimeSeriesJson());
		data.put("tableHeaders", templater.getHeaders());

		List<List<String>> rows = templater.getRows();

		Gson gson = new Gson();
		
		// The template pages the table at this many rows per page.
		int pageRowCount = 10;
		
		data.put("pageRowCount", pageRowCount);

		// Beyond 200 rows the JSON keeps only the first 200 and pageCount is fixed at 20 (200 /
		// 10). Otherwise it is a ceiling division: 45 rows give 4 full pages plus 1 partial = 5;
		// 40 give 4; 0 give 0.
		if (rows.size() > 200) {
			data.put("tableData", gson.toJson(rows.subList(0, 200)));
			data.put("pageCount", 20);
		} else {
			data.put("tableData", gson.toJson(rows));
			int pageCount = rows.size() / pageRowCount;
			int pageRemainder = rows.size() % pageRowCount;

			if (pageRemainder > 0) {
				pageCount++;
			}

			data.put("pageCount", pageCount);
		}

		// Computed from the full row list, not the truncated JSON.
		data.put("hasData", !rows.isEmpty());

		data.put("sortByDisplayName", "Name");

		data.put("sortBy", report.getName());

		data.put("js_template", "lan/js/lan_js.ftl");

		data.put("body_template", "lan/lan-report-body.ftl");

		data.put("isServerReport", isServerReport);
		data.put("enterprise", false);

		data.put("versionString", LanetAppVersionUtils.createVersionString());
		data.put("topN", 10);

		String htmlString = null;

		try {
			// The whole page is buffered in memory before anything is written to disk.
			CharArrayWriter out = new CharArrayWriter();
			Template template = freeMarkerConfig.getTemplate(templateName);
			template.process(data, out);

			out.close();
			// Set before the file write, so a failed write still returns the HTML to the caller.
			htmlString = new String(out.toCharArray());

			// The mkdirs result is ignored; if the directory cannot be made, the write below fails
			// and is logged by the generic catch.
			outputDir.mkdirs();
			ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);

			LOGGER.info("Finished generating report at: " + outputDir.getPath());
		} catch (TemplateException e) {
			LOGGER.error("Failed to generate the report from the freemarker template.", e);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return htmlString;
	}

	/**
	 * Same model as generateReport plus escaped raw rows, and it also produces a chart image and a
	 * PDF. Unlike the other two, it rethrows every failure after logging it.
	 */
	public String generatePrintableReport(SdfConfigManager configManager, String templateName, LanReportTemplater templater,
			File outputDir, File pdfFile, boolean isServerReport) throws TemplateException, DocumentException, Exception {

		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");

		Map<String, Object> data = new HashMap<String, Object>();

		LanReport report = templater.getReport();

		String reportName = report.getName();

		data.put("reportCustomName", reportName);
		data.put("reportName", report.getReportType().getDisplayName());

		LanReportParams params = report.getReportParams();

		data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));

		data.put("timePeriod", report.getReportRange().getDisplayName());

		String deviceName = "";
		String ipAddress = "";

		if (report.getGroupName().equals(LanReportGroupNames.SYSTEM)) {
			deviceName = "All devices";
			ipAddress = "N/A";
		} else {
			DeviceInfo deviceInfo = configManager.getDeviceInfo(params.getDeviceSerial());
			if (deviceInfo != null) {
				deviceName = deviceInfo.getHostName();
				ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
			}
		}

		data.put("absolutePath", "");

		if (isServerReport) {
			data.put("absolutePath", "/");

			Calendar calendar = Calendar.getInstance();
			// Always the start date here, even for weekly or monthly reports.
			calendar.setTime(report.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			data.put("reportDay", year + "/" + month + "/" + day);
		}

		data.put("reportType", report.getReportType());
		data.put("deviceName", deviceName);
		data.put("ipAddress", ipAddress);
		data.put("direction", params.getDirection());

		data.put("timeSeriesData", templater.getTimeSeriesJson());
		data.put("tableHeaders", templater.getHeaders());

		List<List<String>> rows = templater.getRows();

		// Only server reports configured to use attachments have their rows capped. The cap is
		// applied before the 200-row limit and the page count, so both see the capped list.
		if (isServerReport && configManager.getReportSchedule().isUseAttachments()) {

			rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
		}

		Gson gson = new Gson();
		
		int pageRowCount = 10;
		
		data.put("pageRowCount", pageRowCount);

		if (rows.size() > 200) {
			data.put("tableData", gson.toJson(rows.subList(0, 200)));
			data.put("pageCount", 20);
		} else {
			data.put("tableData", gson.toJson(rows));
			int pageCount = rows.size() / pageRowCount;
			int pageRemainder = rows.size() % pageRowCount;

			if (pageRemainder > 0) {
				pageCount++;
			}

			data.put("pageCount", pageCount);
		}

		// Builds rawRows with < and > turned into entities so cell text is not read as markup;
		// "a<b" becomes "a&lt;b". The JSON in tableData keeps the unescaped values.
		List<List<String>> cleanedRows = new ArrayList<List<String>>();

		for (List<String> r : rows) {
			List<String> cleanedR = new ArrayList<String>();

			for (String s : r) {
				if (s.contains("<") || s.contains(">")) {
					String cleanedValue = s.replace("<", "&lt;");
					cleanedValue = cleanedValue.replace(">", "&gt;");

					cleanedR.add(cleanedValue);
				} else {
					cleanedR.add(s);
				}
			}

			cleanedRows.add(cleanedR);
		}

		// rawRows holds the capped rows in full; it is not cut at 200 the way tableData is.
		data.put("rawRows", cleanedRows);

		data.put("hasData", !rows.isEmpty());

		data.put("sortByDisplayName", "Name");

		data.put("sortBy", report.getName());

		data.put("js_template", "lan/js/lan_js.ftl");

		data.put("body_template", "lan/lan-report-body-printable.ftl");

		data.put("isServerReport", isServerReport);
		data.put("enterprise", false);

		data.put("versionString", LanetAppVersionUtils.createVersionString());
		data.put("topN", 10);

		String htmlString = null;

		try {
			CharArrayWriter out = new CharArrayWriter();
			Template template = freeMarkerConfig.getTemplate(templateName);
			template.process(data, out);

			out.close();
			htmlString = new String(out.toCharArray());

			outputDir.mkdirs();
			ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);

			// Chart failures are only logged, so the PDF is still produced even if chart.png is
			// missing.
			JFreeChart chart = templater.getChart();
			File chartFile = null;

			try {
				chartFile = new File(outputDir, "chart.png");
				// 720 by 320 pixels for the printable layout.
				BufferedImage buf = draw(chart, 720, 320);
				ImageIO.write(buf, "png", chartFile);
			} catch (FileNotFoundException e) {
				LOGGER.error("", e);
			} catch (IOException e) {
				LOGGER.error("", e);
			}

			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			// The renderer reads back the HTML file just written rather than htmlString, so this
			// must follow the write to index_printable.html.
			File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");

			ITextRenderer renderer = new ITextRenderer();

			SharedContext sharedContext = renderer.getSharedContext();
			// Lays out the page for print media and without interactive features, as a PDF needs.
			sharedContext.setPrint(true);
			sharedContext.setInteractive(false);

			// Replaces the renderer's handling of replaced elements such as images with this
			// factory.
			sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());

			sharedContext.getTextRenderer().setSmoothingThreshold(0);

			// Layout must run before createPDF. The try-with-resources block closes the PDF stream
			// only after finishPDF has completed the document.
			renderer.setDocument(htFile);
			renderer.layout();

			try (OutputStream outputStream = new FileOutputStream(pdfFile)) {
				renderer.createPDF(outputStream);

				renderer.finishPDF();
			}

			bo.flush();
			bo.close();

			LOGGER.info("Finished generating report at: " + outputDir.getPath());

		} catch (TemplateException e) {
			LOGGER.error("Failed to generate the report from the freemarker template.", e);
			throw e;
		} catch (com.lowagie.text.DocumentException e) {
			LOGGER.error("Failed to create PDF report.", e);
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}

		return htmlString;
	}

	/**
	 * Appends this report's HTML to collationLocation/<collationGroupName>.html and writes
	 * <reportName>.png beside it. Returns the HTML or null; exceptions are logged, not propagated.
	 */
	public String generateCollateReport(SdfConfigManager configManager, String templateName, LanReportTemplater templater,
			File outputDir, File pdfFile, boolean isServerReport, File collationLocation, String collationGroupName) {

		Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");

		Map<String, Object> data = new HashMap<String, Object>();

		LanReport report = templater.getReport();

		String reportName = report.getName();

		data.put("reportCustomName", reportName);
		data.put("reportName", report.getReportType().getDisplayName());

		LanReportParams params = report.getReportParams();

		data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));

		data.put("timePeriod", report.getReportRange().getDisplayName());

		String deviceName = "";
		String ipAddress = "";

		if (report.getGroupName().equals(LanReportGroupNames.SYSTEM)) {
			deviceName = "All devices";
			ipAddress = "N/A";
		} else {
			DeviceInfo deviceInfo = configManager.getDeviceInfo(params.getDeviceSerial());
			if (deviceInfo != null) {
				deviceName = deviceInfo.getHostName();
				ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
			}
		}

		data.put("absolutePath", "");

		if (isServerReport) {
			data.put("absolutePath", "/");

			Calendar calendar = Calendar.getInstance();
			// As in the printable path, the start date is used regardless of report range.
			calendar.setTime(report.getStartDate());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			data.put("reportDay", year + "/" + month + "/" + day);
		}

		data.put("reportType", report.getReportType());
		data.put("deviceName", deviceName);
		data.put("ipAddress", ipAddress);
		data.put("direction", params.getDirection());

		data.put("timeSeriesData", templater.getTimeSeriesJson());
		data.put("tableHeaders", templater.getHeaders());

		// Rows are always capped here, whatever the server or attachment settings.
		List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());

		Gson gson = new Gson();
		
		int pageRowCount = 10;
		
		data.put("pageRowCount", pageRowCount);

		if (rows.size() > 200) {
			data.put("tableData", gson.toJson(rows.subList(0, 200)));
			data.put("pageCount", 20);
		} else {
			data.put("tableData", gson.toJson(rows));
			int pageCount = rows.size() / pageRowCount;
			int pageRemainder = rows.size() % pageRowCount;

			if (pageRemainder > 0) {
				pageCount++;
			}

			data.put("pageCount", pageCount);
		}

		// Escapes < and > the same way as the printable path, since the collate body shows raw
		// rows too.
		List<List<String>> cleanedRows = new ArrayList<List<String>>();

		for (List<String> r : rows) {
			List<String> cleanedR = new ArrayList<String>();

			for (String s : r) {
				if (s.contains("<") || s.contains(">")) {
					String cleanedValue = s.replace("<", "&lt;");
					cleanedValue = cleanedValue.replace(">", "&gt;");

					cleanedR.add(cleanedValue);
				} else {
					cleanedR.add(s);
				}
			}

			cleanedRows.add(cleanedR);
		}

		data.put("rawRows", cleanedRows);

		data.put("hasData", !rows.isEmpty());

		data.put("sortByDisplayName", "Name");

		data.put("sortBy", report.getName());

		// The file name is wrapped in literal double quotes. A report named Top gives
		// "\"Top.png\"", which matches the chart file written below.
		data.put("chartPng", "\"" + report.getName() + ".png\"");

		data.put("js_template", "lan/js/lan_js.ftl");

		data.put("body_template", "lan/lan-report-body-collate.ftl");

		data.put("isServerReport", isServerReport);
		data.put("enterprise", false);

		data.put("versionString", LanetAppVersionUtils.createVersionString());
		data.put("topN", 10);

		String htmlString = null;

		try {
			CharArrayWriter out = new CharArrayWriter();
			Template template = freeMarkerConfig.getTemplate(templateName);
			template.process(data, out);

			out.close();
			htmlString = new String(out.toCharArray());

			// Creates outputDir, but the HTML and chart below go to collationLocation, which this
			// method does not create.
			outputDir.mkdirs();
			// Appends rather than overwrites, so repeated calls with the same group name
			// accumulate reports in one file.
			ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName + ".html", collationLocation);

			// The legend version of the chart is used, unlike the printable path.
			JFreeChart chart = templater.getChartWithLegend();
			File chartFile = null;

			try {
				// Named from reportName so it matches the chartPng value placed in the model
				// above. Two reports with the same name overwrite each other's image.
				chartFile = new File(collationLocation, reportName + ".png");
				// A smaller 680 by 250 image than the printable chart.
				BufferedImage buf = draw(chart, 680, 250);
				ImageIO.write(buf, "png", chartFile);
			} catch (FileNotFoundException e) {
				LOGGER.error("", e);
			} catch (IOException e) {
				LOGGER.error("", e);
			}

			// Logs outputDir even though the files were written under collationLocation.
			LOGGER.info("Finished generating report at: " + outputDir.getPath());

		} catch (TemplateException e) {
			LOGGER.error("Failed to generate the report from the freemarker template.", e);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return htmlString;
	}

	/**
	 * Rasterises the chart into an opaque RGB image of exactly width by height. The chart is drawn
	 * to fill that whole rectangle, and the graphics context is disposed before the image is
	 * returned.
	 */
	public BufferedImage draw(JFreeChart chart, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
		g2.dispose();
		return img;
	}
}
