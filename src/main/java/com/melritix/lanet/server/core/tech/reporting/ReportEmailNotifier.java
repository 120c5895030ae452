/*
 * Builds and sends the summary email for one scheduled report run (hourly, daily, weekly or
 * monthly). sendSummaryEmail checks that the configured schedule has email enabled and has
 * recipients, asks generateMessageContent for the message, and hands it to the mailer; the
 * collation folder for that run is then cleared. generateMessageContent sorts the scheduled
 * reports and drops those the license does not support. It buckets the rest by report type into
 * name/URL pairs, merges plain and HTML FreeMarker templates, embeds the logo and, when
 * attachments are on, adds per-report PDFs, collated group PDFs or both. Report PDFs are found on
 * disk by technology folder, report date and schedule-extended name.
 */
package com.melritix.lanet.server.core.tech.reporting;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.DataSourceAdapter;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifier;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReport;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.core.tech.reporting.ScheduledReportCollationType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.MessageContent;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.web.ReportResource;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportEmailNotifier {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String PLAIN_CONTENT_TEMPLATE_RESOURCE = "plain_report_email_message.ftl";
    private static final String HTML_CONTENT_TEMPLATE_RESOURCE = "html_report_email_message.ftl";
    private static final String LOGO_RESOURCE = "/com/melritix/lanet/commons/ui/images/email_header_logo.png";
    /**
     * Loaded once from the classpath and embedded in every message under the content id "logo",
     * which the templates reach through the logoCid value.
     */
    private static final DataSource LOGO_DATA_SOURCE = new URLDataSource(
            EmailNotifier.class.getResource(LOGO_RESOURCE));
    
    private final AppMailer appMailer;
    private final SdfConfigManager configManager;
    private final Configuration config;
    private final FileLocations fileLocations;
    private final ServerLicensePropertiesService serverLicensePropertiesService;
    
    // the server license properties service is used to check for disabled reports
    public ReportEmailNotifier(AppMailer appMailer, SdfConfigManager configManager, FileLocations fileLocations,
    		ServerLicensePropertiesService serverLicensePropertiesService) {
        checkNull(appMailer);
        checkNull(configManager);
        this.appMailer = appMailer;
        this.configManager = configManager;
        this.fileLocations = fileLocations;
        this.serverLicensePropertiesService = serverLicensePropertiesService;
        // Templates are loaded from the "template" resource path relative to this class; this one
        // configuration is reused for every message this instance builds.
        this.config = FreeMarkerUtils.createConfig(ReportEmailNotifier.class, "template");
    }

    /**
     * Sends one summary for the run of the given type and report date. When email is disabled or
     * the recipient list is empty, it only clears the collation folder. Failures while building or
     * sending are logged rather than thrown, so the caller carries on.
     */
    public void sendSummaryEmail(ReportScheduleType scheduleType, Calendar calendar) {
        checkNull(scheduleType);
        checkNull(calendar);
        
        ReportSchedule schedule = this.configManager.getReportSchedule();
        List<String> recipients = schedule.getEmailAddresses();
        if (schedule.isEmailEnabled() && !recipients.isEmpty()) {
            try {
                MessageContent content = generateMessageContent(scheduleType, calendar);
                List<Address> toAddresses = new ArrayList<>();
                
                for (String recipient : recipients) {
                    toAddresses.add(new Address(recipient));
                }

                // The inner catch logs a hint about SMTP and recipient settings, then rethrows so
                // that the outer catch logs the stack trace.
                try {
                    if (this.appMailer.isConfigured()) {
                        this.appMailer.sendMail(toAddresses, content);
                    } else {
                        // Without a configured SMTP server the message is still built, but it is
                        // dropped with an info log.
                        LOGGER.info("SMTP Server not configurued. Unable to send email notifications.");
                    }
                } catch (Exception e) {
                    LOGGER.error(Arrays.asList(
                            "An error occurred while sending an email-based notification message.  Please verify that ",
                            "the configured SMTP server settings and alerts recipient email addresses are correct."));
                    throw e;
                }
            } catch (Exception e) {
                LOGGER.error("failed to send email notification message", e);
            }
        }
        // Runs after any sending attempt, successful or not, so the collated HTML and PDF files of
        // this run are not left for the next one.
        ReportUtils2.clearCollationFolder(this.fileLocations, scheduleType);
    }

    /**
     * Builds the subject, bodies, logo and attachments from the current report schedule. Throws
     * IllegalArgumentException for a schedule type other than the four handled, and template or
     * I/O errors from merging or collation.
     */
    private MessageContent generateMessageContent(ReportScheduleType scheduleType, Calendar reportCalendar)
            throws TemplateException, IOException {
        checkNull(scheduleType);
        checkNull(reportCalendar);
        ReportSchedule schedule = this.configManager.getReportSchedule();
        MessageContent content = new MessageContent();
        content.setSubject(String.format("LiveNX Scheduled Reports Summary"));
        Map<String, Object> data = new HashMap<>();
        data.put("logoCid", "logo");
        List<Pair<String, String>> nfReportNamePairs = new ArrayList<>();
        List<Pair<String, String>> ipslaReportNamePairs = new ArrayList<>();
        List<Pair<String, String>> qosReportNamePairs = new ArrayList<>();
        List<Pair<String, String>> routingReportNamePairs = new ArrayList<>();
        List<Pair<String, String>> lanReportNamePairs = new ArrayList<>();
        List<Pair<String, String>> stpStateReportNamePairs = new ArrayList<>();
        List<CustomReport> scheduledReports;
        ReportSchedule reportSchedule = this.configManager.getReportSchedule();
        switch (scheduleType) {
        case HOURLY:
            // Copied so that the sort below reorders only this local list, not the list returned
            // by the schedule.
            scheduledReports = new ArrayList<>(reportSchedule.getHourlyReports());
            break;
        case DAILY:
            scheduledReports = new ArrayList<>(reportSchedule.getDailyReports());
            break;
        case WEEKLY:
            scheduledReports = new ArrayList<>(reportSchedule.getWeeklyReports());
            break;
        case MONTHLY:
            scheduledReports = new ArrayList<>(reportSchedule.getMonthlyReports());
            break;
        default:
            throw new IllegalArgumentException("only hourly, daily, weekly, monthly reports are supported");
        }
        // sort by report name
        Collections.sort(scheduledReports, new Comparator<CustomReport>() {
            @Override
            public int compare(CustomReport o1, CustomReport o2) {
                // Names are compared with the collator from Utils rather than in plain String
                // order.
                return Utils.getPrimaryCollator().compare(o1.getName(), o2.getName());
            }
        });
        int year = reportCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January (0) becomes 1 for the template date.
        int month = reportCalendar.get(Calendar.MONTH) + 1;
        int day = reportCalendar.get(Calendar.DAY_OF_MONTH);
        data.put("date", FreeMarkerUtils.createCalendarDate(year, month, day));

        for (CustomReport customReport : scheduledReports) {
        	// reports not supported by the license are neither listed in the email nor attached
        	if (!ReportScheduleUtils.isCustomReportSupported(serverLicensePropertiesService, customReport)) {
        		continue;
        	}
            // Each supported report lands in exactly one bucket by its type; a report of any other
            // type is neither listed nor attached. Each pair holds the report name and its web URL
            // for this run.
            if (customReport instanceof NetFlowTimeSeriesReport) {
                nfReportNamePairs.add(createReportWebPair(customReport.getName(), scheduleType, reportCalendar));
            } else if (customReport instanceof IpslaReport) {
                ipslaReportNamePairs.add(createReportWebPair(customReport.getName(), scheduleType, reportCalendar));
            } else if (customReport instanceof QosReport) {
                qosReportNamePairs.add(createReportWebPair(customReport.getName(), scheduleType, reportCalendar));
            } else if (customReport instanceof RoutingReport) {
                routingReportNamePairs.add(createReportWebPair(customReport.getName(), scheduleType, reportCalendar));
            } else if (customReport instanceof LanReport) {
                lanReportNamePairs.add(createReportWebPair(customReport.getName(), scheduleType, reportCalendar));
            } else if (customReport instanceof StpStateReport) {
            	stpStateReportNamePairs.add(createReportWebPair(customReport.getName(), scheduleType, reportCalendar));
            }
        }
        // The templates read these six lists by key, and the same lists later decide which PDFs
        // are attached.
        data.put("nfReportNamePairs", nfReportNamePairs);
        data.put("ipslaReportNamePairs", ipslaReportNamePairs);
        data.put("qosReportNamePairs", qosReportNamePairs);
        data.put("routingReportNamePairs", routingReportNamePairs);
        data.put("lanReportNamePairs", lanReportNamePairs);
        data.put("stpStateReportNamePairs", stpStateReportNamePairs);
        // The lower-cased display name is what the message text shows as the schedule, so "Weekly"
        // becomes "weekly".
        data.put("scheduleType", scheduleType.getDisplayName().toLowerCase());

        String hostname = ApplicationProperties.getProperty("httpserver.host");
        Boolean isSecure = ApplicationProperties.getBooleanProperty("httpserver.secure");
        String httpOrHttps = "http";
        // A missing or false httpserver.secure property gives http links.
        if (isSecure != null && isSecure) {
        	httpOrHttps = "https";
        }
        data.put("http_s", httpOrHttps);
        if (hostname == null) {
            // The links are still built, with the literal text "null" as the host, and the
            // template receives warning_msg to explain why.
            hostname = "null";
            String msg = "Error: The hyperlinks for the following reports could not be properly ";
            msg += "constructed because the hostname for LiveNX Server's embedded web server ";
            msg += "has not been configured. Please configure the \"httpserver.host\" property in ";
            msg += "the LiveNX Management Console.";
            data.put("warning_msg", msg);
            LOGGER.warn(msg);
        }
        data.put("hostname", hostname);
        String port = ApplicationProperties.getProperty("httpserver.port");
        // The port is added only when it is configured, so the template sees it as absent rather
        // than empty.
        if (port != null) {
        	data.put("port", port);
        }
        
        
        String plain = FreeMarkerUtils.mergeTemplate(this.config, data, PLAIN_CONTENT_TEMPLATE_RESOURCE);
        String html = FreeMarkerUtils.mergeTemplate(this.config, data, HTML_CONTENT_TEMPLATE_RESOURCE);

        content.setPlainBody(plain);
        content.setHtmlBody(html);
        // The name "logo" matches the logoCid value put in the template data.
        content.addEmbedment(new DataSourceAdapter(LOGO_DATA_SOURCE, "logo"));

        boolean collate = schedule.isUseCollate();
        ScheduledReportCollationType collationType = schedule.getCollationType();
        // Without attachments the email carries only the listing and links. Without collation
        // every listed report's PDF is attached individually, and the empty exclusion list means
        // none is skipped.
        if (schedule.isUseAttachments()) {
            if (!collate) {
                addIndividualAttachments(scheduleType, content, reportCalendar, nfReportNamePairs, ipslaReportNamePairs,
                        qosReportNamePairs, routingReportNamePairs, lanReportNamePairs, stpStateReportNamePairs,
                        new ArrayList<String>());
            } else {// it's collated
                List<CollationGroup> collationGroups = new ArrayList<>();
                // ALL and TECHHOLOGY groups start with empty report lists, and no individual PDFs
                // are attached for them; only group PDFs built from HTML files already in the
                // collation folder are sent. CUSTOM uses the configured groups and also attaches,
                // one by one, each listed report that belongs to none of those groups. Any other
                // type yields no groups.
                switch (collationType) {
                case ALL:
                    collationGroups.add(new CollationGroup("All", new ArrayList<CustomReport>()));
                    break;

                case TECHHOLOGY:
                    for (TechnologyType techType : TechnologyType.values()) {
                        collationGroups.add(new CollationGroup(techType.toString(), new ArrayList<CustomReport>()));
                    }
                    break;

                case CUSTOM:
                    collationGroups = reportSchedule.getCollationGroups(); // these have actual report objects already
                                                                           // in there
                    List<String> collatedReportNames = new ArrayList<String>();
                    for (CollationGroup collationGroup : reportSchedule.getCollationGroups()) {
                        for (CustomReport report : collationGroup.getReports()) {
                            collatedReportNames.add(report.getName());
                        }
                    }
                    addIndividualAttachments(scheduleType, content, reportCalendar, nfReportNamePairs,
                            ipslaReportNamePairs, qosReportNamePairs, routingReportNamePairs, lanReportNamePairs,
                            stpStateReportNamePairs, collatedReportNames);
                    break;

                default:
                    break;
                }

                // Each group's <groupName>.html in this run's collation folder is then converted
                // to a PDF and attached.
                File collationFolder = ReportUtils2.getCollationReportLocation(this.fileLocations, scheduleType);
                collateReportsToPdfAndAttach(content, collationGroups, collationFolder);
            }
        }
        return content;
    }

    /**
     * Calls addAttachments once per bucket with that bucket's technology folder name; STP state
     * reports are looked up under the "lan" folder, like LAN reports.
     */
    private void addIndividualAttachments(ReportScheduleType scheduleType, MessageContent content,
            Calendar reportCalendar, List<Pair<String, String>> nfReportNamePairs,
            List<Pair<String, String>> ipslaReportNamePairs, List<Pair<String, String>> qosReportNamePairs,
            List<Pair<String, String>> routingReportNamePairs, List<Pair<String, String>> lanReportNamePairs,
            List<Pair<String, String>> stpStateReportNamePairs, List<String> collatedReports) {
        addAttachments(scheduleType, content, reportCalendar, "netflow", nfReportNamePairs, collatedReports);
        addAttachments(scheduleType, content, reportCalendar, "lan", lanReportNamePairs, collatedReports);
        addAttachments(scheduleType, content, reportCalendar, "qos", qosReportNamePairs, collatedReports);
        addAttachments(scheduleType, content, reportCalendar, "routing", routingReportNamePairs, collatedReports);
        addAttachments(scheduleType, content, reportCalendar, "ipsla", ipslaReportNamePairs, collatedReports);
        addAttachments(scheduleType, content, reportCalendar, "lan", stpStateReportNamePairs, collatedReports);
    }

    /**
     * For each pair, attaches reportDir/<extended name>/<name>.pdf, where reportDir is the
     * technology folder for the report date and the extended name comes from the schedule type and
     * date. Reports named in collatedReports are skipped, and a missing PDF is skipped silently.
     * An exception for one report is logged so that the remaining reports are still tried.
     */
    private void addAttachments(ReportScheduleType scheduleType, MessageContent content, Calendar reportCalendar,
            String technology, List<Pair<String, String>> reportNamePairs, List<String> collatedReports) {
        for (Pair<String, String> reportNameUrlNamePair : reportNamePairs) {
        	String originalReportName = reportNameUrlNamePair.getFirst();
        	try {
	            if (!(isCollationReport(originalReportName, collatedReports))) {
	                String reportName = ReportScheduleUtils.getExtendedReportName(scheduleType, reportCalendar,
	                        originalReportName);
	                File reportDir = ReportUtils2.getReportDateLocation(this.fileLocations, technology, reportCalendar);
	                File pdfFile = new File(reportDir, reportName + "/" + originalReportName + ".pdf");
	                if (pdfFile.exists()) {
	                    FileDataSource src = new FileDataSource(pdfFile);
	                    content.addAttachment(src);
	                }
	            }
        	} catch (Exception ex){
        		LOGGER.error("Unable to attach report: " + originalReportName, ex);
        	}
        }
    }

    private Pair<String, String> createReportWebPair(String reportName, ReportScheduleType type,
            Calendar reportCalendar) {
        // The first element is the display name and the second is the URL from ReportResource for
        // this schedule type and date.
        return new ImmutablePair<>(reportName, ReportResource.getReportUrl(reportName, type, reportCalendar));
    }

    private boolean isCollationReport(String report, List<String> collatedReportNames) {
        // Exact, case-sensitive match on the report name.
        return collatedReportNames.contains(report);
    }

    /**
     * For each group, renders <groupName>.html into <groupName>.pdf in the same folder and
     * attaches the PDF. A group with no HTML file, or whose PDF was not produced, adds nothing. An
     * IOException from the conversion stops the loop and propagates.
     */
    private void collateReportsToPdfAndAttach(MessageContent content, List<CollationGroup> collationGroups,
            File collationFolder) throws IOException {
        for (CollationGroup group : collationGroups) {
            File htmlFile = new File(collationFolder, group.getGroupName() + ".html");
            File pdfFile = new File(collationFolder, group.getGroupName() + ".pdf");

            if (htmlFile.exists()) {
                PdfUtils.createCollatedPdf(htmlFile, pdfFile, collationFolder);
                if (pdfFile.exists()) {
                    FileDataSource reportSrc = new FileDataSource(pdfFile);
                    content.addAttachment(reportSrc);
                }
            }
        }
    }
}
