/*
 * Renders the QoS audit pages to HTML strings with FreeMarker, one string per report type. Two
 * static enum maps bind each of four report types to a template file, one set for the internal
 * report and one for the regular report. Both public entry points end in the private
 * generateReport, which builds one data model shared by every page (dates, period texts, link
 * timestamps, title and the AuditReportData itself) and merges it into each chosen template
 * through mergeTemplate. Each instance builds its own FreeMarker configuration in the constructor
 * and keeps it for all later calls.
 */
package com.melritix.lanet.client.ui.qos.audit;

import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.QosAuditReportType;
import com.melritix.lanet.reporting.ui.ReportUtils;

import freemarker.cache.SoftCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosAuditHtmlReport {

	private static final Logger LOGGER = LogManager.getLogger();
	public static final String REPORT_TITLE = "QoS Policy and Performance Audit Report";

	/**
	 * Template files for generateInternalReport, which renders every type listed here.
	 */
	private static final Map<QosAuditReportType, String> internalTemplates = new EnumMap<QosAuditReportType, String>(QosAuditReportType.class);
	/**
	 * Template files for the regular report; generateReport(Set) renders only the requested types
	 * that appear in this map.
	 */
	private static final Map<QosAuditReportType, String> templates = new EnumMap<QosAuditReportType, String>(QosAuditReportType.class);
	private static final String HTML_INTERNAL_QOS_AUDIT_MAIN_REPORT_TEMPLATE = "qos_audit_internal_html_report.ftl"; //$NON-NLS-1$
	private static final String HTML_INTERNAL_QOS_AUDIT_PERFORMANCE_REPORT_TEMPLATE = "qos_audit_internal_html_performance_report.ftl"; //$NON-NLS-1$
	private static final String HTML_INTERNAL_QOS_AUDIT_ISSUES_REPORT_TEMPLATE = "qos_audit_internal_html_issues_report.ftl"; //$NON-NLS-1$
	private static final String HTML_INTERNAL_QOS_AUDIT_POLICIES_REPORT_TEMPLATE = "qos_audit_internal_html_policies_report.ftl"; //$NON-NLS-1$
	private static final String HTML_QOS_AUDIT_MAIN_REPORT_TEMPLATE = "qos_audit_html_report.ftl"; //$NON-NLS-1$
	private static final String HTML_QOS_AUDIT_PERFORMANCE_REPORT_TEMPLATE = "qos_audit_html_performance_report.ftl"; //$NON-NLS-1$
	private static final String HTML_QOS_AUDIT_ISSUES_REPORT_TEMPLATE = "qos_audit_html_issues_report.ftl"; //$NON-NLS-1$
	private static final String HTML_QOS_AUDIT_POLICIES_REPORT_TEMPLATE = "qos_audit_html_policies_report.ftl"; //$NON-NLS-1$

	static {
		internalTemplates.put(QosAuditReportType.MAIN, HTML_INTERNAL_QOS_AUDIT_MAIN_REPORT_TEMPLATE);
		internalTemplates.put(QosAuditReportType.PERFORMANCE, HTML_INTERNAL_QOS_AUDIT_PERFORMANCE_REPORT_TEMPLATE);
		internalTemplates.put(QosAuditReportType.ISSUES, HTML_INTERNAL_QOS_AUDIT_ISSUES_REPORT_TEMPLATE);
		internalTemplates.put(QosAuditReportType.POLICIES, HTML_INTERNAL_QOS_AUDIT_POLICIES_REPORT_TEMPLATE);

		templates.put(QosAuditReportType.MAIN, HTML_QOS_AUDIT_MAIN_REPORT_TEMPLATE);
		templates.put(QosAuditReportType.PERFORMANCE, HTML_QOS_AUDIT_PERFORMANCE_REPORT_TEMPLATE);
		templates.put(QosAuditReportType.ISSUES, HTML_QOS_AUDIT_ISSUES_REPORT_TEMPLATE);
		templates.put(QosAuditReportType.POLICIES, HTML_QOS_AUDIT_POLICIES_REPORT_TEMPLATE);
	}

	private final Configuration freeMarkerConfig;

	public QosAuditHtmlReport() {
		this.freeMarkerConfig = createFreeMarkerConfig();
	}

	private Configuration createFreeMarkerConfig() {
		Configuration config = new Configuration();
		// FreeMarker resolves the relative base path "template" against this class's package on
		// the classpath.
		config.setClassForTemplateLoading(QosAuditHtmlReport.class, "template");
		// Parsed templates are held through soft references, so repeated reports reuse them until
		// the JVM needs the memory.
		config.setCacheStorage(new SoftCacheStorage());
		// Template errors are thrown as TemplateException instead of being written into the page,
		// so generateReport can drop that page and log it.
		config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		config.setDefaultEncoding("UTF-8");
		config.setOutputEncoding("UTF-8");
		config.setObjectWrapper(new DefaultObjectWrapper());
		return config;
	}

	/**
	 * Loads the named template through the shared configuration and renders the model fully into
	 * an in-memory buffer, returning the whole page as one string.
	 */
	private String mergeTemplate(Object data, String templateResource) throws IOException, TemplateException {
		CharArrayWriter out = new CharArrayWriter();
		Template template = this.freeMarkerConfig.getTemplate(templateResource);
		template.process(data, out);
		out.close();
		return new String(out.toCharArray());
	}

	private Map<QosAuditReportType, String> generateReport(Map<QosAuditReportType, String> templates, AuditReportData reportData) {

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("date", ReportUtils.createDate(reportData.getReportDate()));
		data.put("time", ReportUtils.createTime(reportData.getReportDate()));
		data.put("performanceReportDate", ReportUtils.createDate(reportData.getPerformanceReportDate()));
		// Midnight of the current day by the local clock, not of the report date; milliseconds are
		// left as they are. The period reads from this midnight to the report time, and both ends
		// are also formatted as yyyyMMdd_HHmm link stamps, the start always ending in _0000.
		Calendar startTime = new GregorianCalendar();
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		Calendar endTime = new GregorianCalendar();
		endTime.setTimeInMillis(reportData.getReportDate());
		data.put("performanceReportPeriod", ReportUtils.createShortTime(startTime.getTimeInMillis()) + " to " + ReportUtils.createTime(endTime.getTimeInMillis()));
		data.put("performanceReportStartLink", QosAuditReportUtils.getFileNameTimestampString(startTime.getTimeInMillis()));
		data.put("performanceReportEndLink", QosAuditReportUtils.getFileNameTimestampString(endTime.getTimeInMillis()));
		// Fixed 09:00 to 17:00 of the current day, shown as the work-day text whatever the report
		// data holds.
		startTime = new GregorianCalendar();
		startTime.set(Calendar.HOUR_OF_DAY, 9);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		endTime = new GregorianCalendar();
		endTime.set(Calendar.HOUR_OF_DAY, 17);
		endTime.set(Calendar.MINUTE, 0);
		endTime.set(Calendar.SECOND, 0);
		data.put("performanceReportWorkDay", ReportUtils.createShortTime(startTime.getTimeInMillis()) + " to " + ReportUtils.createShortTime(endTime.getTimeInMillis()));
		data.put("reportTitle", REPORT_TITLE);
		// The whole report object is exposed to the templates as qosAuditData through
		// DefaultObjectWrapper.
		data.put("qosAuditData", reportData);

		// A page whose template is null or fails to render is left out, so the result can hold
		// fewer entries than the template map; EnumMap keeps the entries in enum order.
		Map<QosAuditReportType, String> reports = new EnumMap<QosAuditReportType, String>(QosAuditReportType.class);
		for (Map.Entry<QosAuditReportType, String> entry : templates.entrySet()) {
			String template = entry.getValue();

			if (template != null) {
				try {
					String content = mergeTemplate(data, template);
					reports.put(entry.getKey(), content);
				} catch (IOException e) {
					LOGGER.error("Failed to create the html report.", e);
				} catch (TemplateException e) {
					LOGGER.error("Failed to create the html report.", e);
				}
			}
		}

		return reports;
	}

	public Map<QosAuditReportType, String> generateInternalReport(AuditReportData reportData) {
		return generateReport(internalTemplates, reportData);
	}

	/**
	 * Keeps only the requested types that have a regular template; an empty set, or only unknown
	 * types, gives an empty map without rendering anything.
	 */
	public Map<QosAuditReportType, String> generateReport(Set<QosAuditReportType> reportTypes, AuditReportData reportData) {

		Map<QosAuditReportType, String> reportTemplates = new EnumMap<QosAuditReportType, String>(QosAuditReportType.class);
		for (QosAuditReportType reportType : reportTypes) {
			String template = templates.get(reportType);
			if (template != null) {
				reportTemplates.put(reportType, template);
			}
		}

		return generateReport(reportTemplates, reportData);
	}

}
