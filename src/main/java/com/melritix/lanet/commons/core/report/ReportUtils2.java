/*
 * Helpers for saved reports: date and time strings, file names with characters that are illegal on
 * Windows replaced, report text written or appended as UTF-8, folders per technology and day or
 * per schedule type, and the column layout and labels for QoS report tables. The folder methods
 * build on the directories that FileLocations supplies, and the overloads of getReportDateLocation
 * all funnel into the year, month and day form. getTableConfig picks the columns for each
 * QosReportType, then in most cases calls setDisplayNames to build the header labels. The per-type
 * label overrides in the static map are applied after the shared labels.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

/**
 * Stateless static helpers; the only shared state is the immutable label map and the constant
 * arrays, so the methods can be called from any thread without setup.
 */
public class ReportUtils2 {
  public static final String IMAGE_FOLDER = "images";
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Characters that replaceWindowsIllegalChars swaps out and hasIllegalChars looks for, including
   * control characters such as newline, tab and NUL as well as path and wildcard symbols.
   */
  private static final char[] ILLEGAL_CHARS = new char[] { '%', '&', '{', '}', '/', '+', '#', '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '"', ':' };
  public static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * Formats the epoch-millisecond time as a long date in the default locale and time zone, with no
   * time of day.
   */
  public static String createDate(long time) {
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
    return dateFormat.format(new Date(time));
  }

  public static String createShortDate(long time) {
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    return dateFormat.format(new Date(time));
  }

  /**
   * The short time is followed by the short name of the formatter's time zone. The daylight-saving
   * name is chosen only when that same instant falls in daylight time, so two times on either side
   * of a changeover get different zone names.
   */
  public static String createTime(long time) {
    DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    return dateFormat.format(new Date(time)) + " " + dateFormat.getTimeZone().getDisplayName(dateFormat.getTimeZone().inDaylightTime(new Date(time)), TimeZone.SHORT);
  }

  /**
   * Replaces every occurrence of each illegal character with an underscore, one character at a
   * time, so "a/b:c" becomes "a_b_c". The result has the same length as the input.
   */
  public static String replaceWindowsIllegalChars(String string) {
    String returnString = string;
    for (char illegalChar : ILLEGAL_CHARS) {
      String illegalString = "" + illegalChar;
      // The contains check only skips a replace that would change nothing; the result is the same
      // either way.
      if (returnString.contains(illegalString)) {
        returnString = returnString.replace(illegalString, "_");
      }
    }
    return returnString;
  }

  /**
   * Returns true at the first illegal character found; an empty string returns false.
   */
  public static boolean hasIllegalChars(String string) {
    for (char illegalChar : ILLEGAL_CHARS) {
      if (string.contains("" + illegalChar)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates the file or truncates an existing one, then writes the text as UTF-8. The target
   * directory must already exist, because FileOutputStream does not create parent folders.
   */
  public static File writeReportToWindowsFile(String report, String reportName, File reportLocation) throws IOException {
    File reportFile = new File(reportLocation, reportName);
    // try-with-resources closes the writer and the stream even if the write fails, which also
    // flushes the buffered UTF-8 output to disk.
    try (FileOutputStream fos = new FileOutputStream(reportFile); OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8")) {
      writer.write(report);
    }
    return reportFile;
  }

  /**
   * Adds the text to the end of the named file, creating the file and its folder first when they
   * are missing.
   */
  public static File appendReportToWindowsFile(String report, String reportName, File reportLocation) throws IOException {
    File reportFile = new File(reportLocation, reportName);
    if (!reportLocation.exists()) {
      // mkdir creates only the last folder of the path, so this succeeds only when the parent of
      // reportLocation already exists.
      reportLocation.mkdir();
    }
    if (reportFile.exists() == false)
      reportFile.createNewFile();
    // The true argument opens the stream in append mode, so text from earlier calls is kept and
    // the new text follows it.
    try (FileOutputStream fos = new FileOutputStream(reportFile, true); OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8")) {
      writer.write(report);
    }
    return reportFile;
  }

  /**
   * Only logs, and never throws, when the file is missing or the browser cannot be opened, so
   * callers get no signal that the report was not shown.
   */
  public static void openReportInBrowser(File file) {
    checkNull(file);
    if (file.exists()) {
      try {
        UiUtils.openFileInBrowser(file);
      } catch (IOException e) {
        LOGGER.error("Unable to get browser", e);
      }
    } else {
      LOGGER.error(file.getName() + " does not exist.");
    }
  }

  /**
   * Deletes plain files directly inside dir whose names contain ".htm", which matches both .htm
   * and .html names. Subfolders are not searched, and when dir is not a directory nothing happens.
   */
  public static void cleanUpHtmlFiles(File dir) {
    checkNull(dir);
    if (dir.isDirectory()) {
      for (File file : dir.listFiles()) {
        if (file.getName().contains(".htm")) {
          file.delete();
        }
      }
    }
  }

  /**
   * Resolves the static-reports folder, then the technology subfolder, then a day folder named
   * year_month_day. The numbers are not zero-padded, so month 3 and day 5 give a name ending
   * "_3_5". Nothing is created on disk here.
   */
  public static File getReportDateLocation(FileLocations fileLocations, String technology, int year, int month, int day) {
    ValidationUtils.checkNull(fileLocations);
    ValidationUtils.checkNull(technology);
    File fileForPath = FileUtils.getFileForPath(getStaticDataDir(fileLocations), new String[] { technology, year + "_" + month + "_" + day });

    return fileForPath;
  }

  public static File getStaticDataDir(FileLocations fileLocations) {
    checkNull(fileLocations);

    // The current location for static reports, under the app data directory.
    File dataDir = FileUtils.getFileForPath(fileLocations.getAppDataDir(), "web_legacy", "static_reports");
    return dataDir;
  }

  public static File getOldStaticDataDir(FileLocations fileLocations) {
    checkNull(fileLocations);

    // The older location for static reports, under the app resource directory instead of the data
    // directory.
    File dataDir = FileUtils.getFileForPath(fileLocations.getAppResourceDir(), "LiveActionWebServer", "static_reports");
    return dataDir;
  }

  /**
   * Get the data directory where Collation Reports are stored.
   */

  private static File getCollationReportsDataDir(FileLocations fileLocations) throws IOException {
    // The folder is created here when missing, so callers can rely on it existing after a normal
    // return. On failure the error is logged and the same IOException is passed on to the caller.
    File file = new File(fileLocations.getAppDataDir(), "collation_reports");
    try {
      FileUtils.ensureDir(file, true);
      return file;
    } catch (IOException e) {
      LOGGER.error("Error creating Collation Reports directory." + e.getMessage());
      throw e;
    }
  }

  public static File getReportDateLocation(FileLocations fileLocations, String technology, Calendar calendar) {
    checkNull(fileLocations);
    checkNull(technology);
    checkNull(calendar);

    // Calendar.MONTH counts from zero, so one is added to keep January as 1, matching the
    // long-based overload.
    return getReportDateLocation(fileLocations, technology, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
  }

  public static File getReportDateLocation(FileLocations fileLocations, String technology, long time) {
    checkNull(fileLocations);
    checkNull(technology);

    // Uses the default time zone, so the same instant can fall into a different day folder on
    // machines with a different zone setting.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    return getReportDateLocation(fileLocations, technology, year, month, day);
  }

  /**
   * One subfolder per schedule type under the collation reports folder, named by the type's
   * toString(). Both levels are created when missing, and an IOException from the parent folder is
   * passed on to the caller.
   */
  public static File getCollationReportLocation(FileLocations fileLocations, ReportScheduleType type) throws IOException {
    checkNull(fileLocations);
    checkNull(type);

    File location = getCollationReportsDataDir(fileLocations);

    File file = new File(location, type.toString());

    if (!file.exists()) {
      file.mkdirs();
    }

    return file;
  }

  /**
   * Empties the collation folder of one schedule type. When the folder cannot be resolved it logs
   * and returns, leaving every file in place.
   */
  public static void clearCollationFolder(FileLocations fileLocations, ReportScheduleType scheduleType) {
    checkNull(fileLocations);
    checkNull(scheduleType);

    File dir;

    try {
      dir = getCollationReportLocation(fileLocations, scheduleType);
    } catch (IOException e) {
      LOGGER.error("Getting Collation report Location failed. Not deleting the reports." + e.getMessage());
      return;
    }

    // Removes only direct children. File.delete removes a folder only when it is empty, so
    // subfolders that still hold files are left.
    for (File file : dir.listFiles()) {
      file.delete();
    }

  }

  /**
   * Stores the classification in the job's data map under the name of
   * NFJobParams.JOB_CLASSIFICATION, replacing any value stored there before, so job code can read
   * it back with the same key.
   */
  public static void setExecutionClassification(JobDetail jobDetail, ReportExecutionClassification classification) {
    checkNull(jobDetail);
    checkNull(classification);

    JobDataMap jobDataMap = jobDetail.getJobDataMap();
    jobDataMap.put(NFJobParams.JOB_CLASSIFICATION.getName(), classification);
  }

  /**
   * Per-report-type header overrides, with entries for two report types. For the class-drop
   * report, the bandwidth and packet-rate fields are relabelled as drops, because that report
   * reuses those fields to carry drop values. setDisplayNames applies these last, so they win over
   * the shared labels.
   */
  private static final Map<QosReportType, Map<InfoElementId, String>> REPORT_TYPE_TO_CUSTOM_LABELS_MAP = CollectionUtils.toImmutableMap(new ImmutablePair<>(QosReportType.TOP_N_CLASS_DROP, CollectionUtils.<InfoElementId, String>toImmutableMap(
    new ImmutablePair<>(LIVEACTION_QOS_IN_BANDWIDTH.getId(), "Input Drops (Kbps)"),
    new ImmutablePair<>(LIVEACTION_QOS_IN_BANDWIDTH_AVG.getId(), "Input Drops"),
    new ImmutablePair<>(LIVEACTION_IN_PACKET_RATE.getId(), "Input Drops (pps)"),
    new ImmutablePair<>(LIVEACTION_QOS_OUT_BANDWIDTH.getId(), "Output Drops (Kbps)"),
    new ImmutablePair<>(LIVEACTION_QOS_OUT_BANDWIDTH_AVG.getId(), "Output Drops"),
    new ImmutablePair<>(LIVEACTION_OUT_PACKET_RATE.getId(), "Output Drops (pps)"),
    new ImmutablePair<>(LIVEACTION_QOS_IN_BANDWIDTH_PEAK.getId(), "Peak Input Drops (Kbps)"),
    new ImmutablePair<>(LIVEACTION_IN_PACKET_RATE_PEAK.getId(), "Peak Input Drops (pps)"),
    new ImmutablePair<>(LIVEACTION_QOS_OUT_BANDWIDTH_PEAK.getId(), "Peak Output Drops (Kbps)"),
    new ImmutablePair<>(LIVEACTION_OUT_PACKET_RATE_PEAK.getId(), "Peak Output Drops (pps)"),
    new ImmutablePair<>(LIVEACTION_QOS_BANDWIDTH_AVG.getId(), "Drops"),
    new ImmutablePair<>(LIVEACTION_QOS_BANDWIDTH_PEAK.getId(), "Peak Drops")
  )), new ImmutablePair<>(QosReportType.WAN_SITE, CollectionUtils.<InfoElementId, String>toImmutableMap(
    new ImmutablePair<>(LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(), "Input Capacity (Kbps)"),
    new ImmutablePair<>(LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(), "Output Capacity (Kbps)"),
    new ImmutablePair<>(LIVEACTION_QOS_CPU.getId(), "CPU Avg"),
    new ImmutablePair<>(LIVEACTION_QOS_MEMORY.getId(), "Memory Avg"))
  ));

  /**
   * Returns an immutable empty map rather than null for report types with no overrides, so callers
   * can iterate or look up without a null check.
   */
  public static Map<InfoElementId, String> getCustomInfoElementLabelsForType(QosReportType reportType) {
    Map<InfoElementId, String> customLabelMap = REPORT_TYPE_TO_CUSTOM_LABELS_MAP.get(reportType);
    return (customLabelMap != null) ? customLabelMap : Collections.<InfoElementId, String>emptyMap();
  }

  /**
   * Chooses the ordered column list, and for some types the default sort, for one report type,
   * then attaches header labels. In every branch, a direction other than INPUT, including null,
   * selects the output-side fields. Unlisted report types throw IllegalArgumentException.
   */
  public static DashboardTableConfiguration getTableConfig(QosReportType reportType, QosReportParams reportParams, boolean hasNestedData) {
    checkNull(reportType);
    checkNull(reportParams);
    DashboardTableConfiguration configuration = new DashboardTableConfiguration(hasNestedData);

    InterfaceDirection direction = reportParams.getDirection();
    switch (reportType) {
      // Uses the same columns as TOP_N_CLASS. Only the labels differ, through the override map.
      // For example, PACKET_RATE with INPUT direction gives class, interface, device, input packet
      // rate and its peak, shown as "Input Drops (pps)" and "Peak Input Drops (pps)".
      case TOP_N_CLASS_DROP: {
        List<InfoElementId> displayFieldIds = new ArrayList<>();
        displayFieldIds.add(LIVEACTION_QOS_CLASS.getId());
        displayFieldIds.add(OUTPUT_SNMP.getId());
        displayFieldIds.add(DEVICE_SERIAL.getId());
        // Any class data type other than PACKET_RATE falls through to the bit-rate (bandwidth)
        // fields.
        if (reportParams.getClassDataType() == QosClassDataType.PACKET_RATE) {
          InfoElementId packetRateId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_IN_PACKET_RATE.getId() 
              : LIVEACTION_OUT_PACKET_RATE.getId();
          displayFieldIds.add(packetRateId);
          InfoElementId packetRatePeakId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_IN_PACKET_RATE_PEAK.getId()
              : LIVEACTION_OUT_PACKET_RATE_PEAK.getId();
          displayFieldIds.add(packetRatePeakId);
        } else {
          InfoElementId bitRateId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_QOS_IN_BANDWIDTH.getId()
              : LIVEACTION_QOS_OUT_BANDWIDTH.getId();
          displayFieldIds.add(bitRateId);
          InfoElementId bitRatePeakId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_QOS_IN_BANDWIDTH_PEAK.getId()
              : LIVEACTION_QOS_OUT_BANDWIDTH_PEAK.getId();
          displayFieldIds.add(bitRatePeakId);
        }
        configuration.setDisplayFields(displayFieldIds);
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      case TOP_N_CLASS: {
        List<InfoElementId> displayFieldIds = new ArrayList<>();
        displayFieldIds.add(LIVEACTION_QOS_CLASS.getId());
        displayFieldIds.add(OUTPUT_SNMP.getId());
        displayFieldIds.add(DEVICE_SERIAL.getId());
        if (reportParams.getClassDataType() == QosClassDataType.PACKET_RATE) {
          InfoElementId packetRateId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_IN_PACKET_RATE.getId() 
              : LIVEACTION_OUT_PACKET_RATE.getId();
          displayFieldIds.add(packetRateId);
          InfoElementId packetRatePeakId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_IN_PACKET_RATE_PEAK.getId()
              : LIVEACTION_OUT_PACKET_RATE_PEAK.getId();
          displayFieldIds.add(packetRatePeakId);
        } else {
          InfoElementId bitRateId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_QOS_IN_BANDWIDTH.getId()
              : LIVEACTION_QOS_OUT_BANDWIDTH.getId();
          displayFieldIds.add(bitRateId);
          InfoElementId bitRatePeakId = (direction == InterfaceDirection.INPUT) ? LIVEACTION_QOS_IN_BANDWIDTH_PEAK.getId()
              : LIVEACTION_QOS_OUT_BANDWIDTH_PEAK.getId();
          displayFieldIds.add(bitRatePeakId);
        }
        configuration.setDisplayFields(displayFieldIds);
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      case TOP_N_INTERFACE: {
        InfoElementId bandwidthInfoElementId = LIVEACTION_QOS_OUT_BANDWIDTH.getId();
        InfoElementId peakBandwidthInfoElementId = LIVEACTION_QOS_OUT_BANDWIDTH_PEAK.getId();
        // Output fields are the starting values and are switched only for INPUT. Calling equals on
        // the constant means a null direction keeps the output fields instead of throwing.
        if (InterfaceDirection.INPUT.equals(direction)) {
          bandwidthInfoElementId = LIVEACTION_QOS_IN_BANDWIDTH.getId();
          peakBandwidthInfoElementId = LIVEACTION_QOS_IN_BANDWIDTH_PEAK.getId();
        }
        configuration.setDisplayFields(Arrays.asList(OUTPUT_SNMP.getId(), LIVEACTION_QOS_IF_DESC.getId(), DEVICE_SERIAL.getId(), bandwidthInfoElementId,
          peakBandwidthInfoElementId));
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      case TOP_N_INTERFACE_DROP: {
        // Only one drop column is shown, for the chosen direction, with no peak column.
        InfoElementId fieldType = (direction == InterfaceDirection.INPUT) ? LIVEACTION_QOS_IN_DROPS.getId() : LIVEACTION_QOS_OUT_DROPS.getId();
        configuration.setDisplayFields(Arrays.asList(OUTPUT_SNMP.getId(), LIVEACTION_QOS_IF_DESC.getId(), DEVICE_SERIAL.getId(), fieldType));
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      case TOP_N_CPU_USAGE: {
        configuration.setDisplayFields(Arrays.asList(DEVICE_SERIAL.getId(), LIVEACTION_QOS_CPU.getId(), LIVEACTION_QOS_CPU_PEAK.getId()));
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      case TOP_N_MEMORY_USAGE: {
        configuration.setDisplayFields(Arrays.asList(DEVICE_SERIAL.getId(), LIVEACTION_QOS_MEMORY.getId(), LIVEACTION_QOS_MEMORY_PEAK.getId()));
        setDisplayNames(configuration, reportType);
        return configuration;
      }
    
      // The table is sorted by site, and its labels are built here rather than in setDisplayNames.
      case WAN_SITE: {
        configuration.setDefaultSortOptions(LIVEACTION_DEVICE_SITE.getId());
        configuration.setDisplayFields(Arrays.asList(LIVEACTION_DEVICE_SITE.getId(), LIVEACTION_INTERFACE_LABEL.getId(),
          LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(), LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(), LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN.getId(),
          LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN.getId(), LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT.getId(),
          LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT.getId(), LIVEACTION_QOS_CPU.getId(), LIVEACTION_QOS_CPU_PEAK.getId(),
          LIVEACTION_QOS_MEMORY.getId(), LIVEACTION_QOS_MEMORY_PEAK.getId()));
        // Labels are made only for this report's own display fields: the template's view name when
        // the "ALL" template has the field, otherwise the id's toString().
        Map<InfoElementId, String> names = new HashMap<>();
        FlexFlowTemplateConfigurationManager fftcm = new FlexFlowTemplateConfigurationManager();
        FlexFlowTemplateConfiguration fftc = fftcm.getFlexFlowTemplateConfiguration("ALL");
        for (InfoElementId type : configuration.getDisplayFields()) {
          FlexFlowTemplateField flexTemplateField = fftc.getFlexFlowTemplateField(type);
          String name = flexTemplateField != null ? flexTemplateField.getViewName() : type.toString();
          names.put(type, name);
        }
        // These four fixed labels are put after the template names so they replace them. They
        // repeat the WAN_SITE entries in the override map.
        names.put(LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(), "Input Capacity (Kbps)");
        names.put(LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(), "Output Capacity (Kbps)");
        names.put(LIVEACTION_QOS_CPU.getId(), "CPU Avg");
        names.put(LIVEACTION_QOS_MEMORY.getId(), "Memory Avg");
        configuration.setDisplayNames(names);
        return configuration;
      }
      case SITE_ALERT: {
        // Sorts by the flow-count field, labelled "Alert Count" in setDisplayNames, in descending
        // order so the sites with the most alerts come first.
        configuration.setDefaultSortOptions(TOTAL_FLOWS_EXP.getId());
        configuration.setSortAscending(false);
        configuration.setDisplayFields(Arrays.asList(LIVEACTION_DEVICE_SITE_MAPPED.getId(), TOTAL_FLOWS_EXP.getId(), LIVEACTION_DEVICE_UPDOWN_ALERTS.getId(),
          LIVEACTION_DEVICE_CPUMEM_ALERTS.getId(), LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId(), LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId(),
          LIVEACTION_INTERFACE_ALERTS.getId(), LIVEACTION_QOS_ALERTS.getId(), LIVEACTION_FLOW_ALERTS.getId(), LIVEACTION_IPSLA_ALERTS.getId(),
          LIVEACTION_LAN_ALERTS.getId(), LIVEACTION_ROUTING_ALERTS.getId()));
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      case SITE_ALERT_DETAIL: {
        // Sorts on the same count field as SITE_ALERT, but leaves the sort direction at whatever
        // the configuration already holds.
        configuration.setDefaultSortOptions(TOTAL_FLOWS_EXP.getId());
        configuration.setDisplayFields(
          Arrays.asList(LIVEACTION_DEVICE_SITE_MAPPED.getId(), LIVEACTION_ALERTS_TYPE.getId(), LIVEACTION_ALERT.getId(), TOTAL_FLOWS_EXP.getId()));
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      // Both burstable report types share one column layout and sort.
      case BURSTABLE_RATE:
      case BURSTABLE_RATE_COMPARISON: {
        configuration.setDisplayFields(
          Arrays.asList(LIVEACTION_DEVICE_SITE.getId(), DEVICE_SERIAL.getId(), LIVEACTION_SERVICE_PROVIDER.getId(),
            INTERFACE_NAME.getId(),
            LIVEACTION_VALUE_DESCRIPTION.getId(), LIVEACTION_INTERFACE_CAPACITY.getId(),
            LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG.getId(), LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG_PERC.getId(),
            LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK.getId(), LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK_PERC.getId(),
            LIVEACTION_INTERFACE_BURSTABLE_RATE_95.getId(), LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC.getId(),
            LIVEACTION_INTERFACE_BURSTABLE_RATE_99.getId(), LIVEACTION_INTERFACE_BURSTABLE_RATE_99_PERC.getId())
        );
        // Passes the 95th-percentile percentage id and then the 95th-percentile value id to
        // setDefaultSortOptions, in that order.
        configuration.setDefaultSortOptions(LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC.getId(), LIVEACTION_INTERFACE_BURSTABLE_RATE_95.getId());
        setDisplayNames(configuration, reportType);
        return configuration;
      }
      default:
        throw new IllegalArgumentException("Unsupported report type: " + reportType);
    }
  }

  /**
   * Builds labels for every element in the SNMP info element map, not just the displayed ones.
   * Each label is the template view name when the "ALL" template configuration has that field,
   * otherwise the element's own name. Fixed labels then replace some of these, and the report
   * type's overrides are applied last, so later puts win. For example, the input bandwidth field
   * gets "Input Bandwidth (Kbps)" in general but "Input Drops (Kbps)" for TOP_N_CLASS_DROP.
   */
  private static void setDisplayNames(DashboardTableConfiguration configuration, QosReportType reportType) {
    Map<InfoElementId, String> names = new HashMap<>();
    FlexFlowTemplateConfigurationManager fftcm = new FlexFlowTemplateConfigurationManager();
    FlexFlowTemplateConfiguration fftc = fftcm.getFlexFlowTemplateConfiguration("ALL");
    for (Map.Entry<InfoElementId, InfoElement<?>> entry : SnmpInfoElements.getInfoElementMap().entrySet()) {
      FlexFlowTemplateField fftf = fftc.getFlexFlowTemplateField(entry.getKey());
      String name = fftf != null ? fftf.getViewName() : entry.getValue().getName();
      names.put(entry.getKey(), name);
    }
    names.put(OUTPUT_SNMP.getId(), "Interface");
    names.put(DEVICE_SERIAL.getId(), "Device");
    // The CPU and memory average and peak columns get the short labels "Avg" and "Peak", which
    // suits reports that show only one of those metrics.
    names.put(LIVEACTION_QOS_CPU.getId(), "Avg");
    names.put(LIVEACTION_QOS_CPU_PEAK.getId(), "Peak");
    names.put(LIVEACTION_QOS_MEMORY.getId(), "Avg");
    names.put(LIVEACTION_QOS_MEMORY_PEAK.getId(), "Peak");
    names.put(LIVEACTION_VALUE_DESCRIPTION.getId(), "Direction");

    names.put(LIVEACTION_INTERFACE_CAPACITY.getId(), "Capacity (Kbps)");
    names.put(LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(), "Input Capacity (Kbps)");
    names.put(LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(), "Output Capacity (Kbps)");
    names.put(LIVEACTION_QOS_OUT_BANDWIDTH.getId(), "Output Bandwidth (Kbps)");
    names.put(LIVEACTION_QOS_IN_BANDWIDTH.getId(), "Input Bandwidth (Kbps)");
    names.put(LIVEACTION_QOS_OUT_BANDWIDTH_PEAK.getId(), "Peak Output Bandwidth (Kbps)");
    names.put(LIVEACTION_QOS_IN_BANDWIDTH_PEAK.getId(), "Peak Input Bandwidth (Kbps)");
    names.put(LIVEACTION_INTERFACE_BURSTABLE_RATE_95.getId(), "95th Percentile Bandwidth (Kbps)");
    names.put(LIVEACTION_INTERFACE_BURSTABLE_RATE_99.getId(), "99th Percentile Bandwidth (Kbps)");
    names.put(LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG.getId(), "Average Bandwidth (Kbps)");
    names.put(LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK.getId(), "Peak Bandwidth (Kbps)");
    
    names.put(LIVEACTION_QOS_IN_DROPS.getId(), "Input Drops (pps)");
    names.put(LIVEACTION_QOS_OUT_DROPS.getId(), "Output Drops (pps)");

    // The flow-count field is relabelled because the alert reports use it to hold the number of
    // alerts.
    names.put(TOTAL_FLOWS_EXP.getId(), "Alert Count");
    names.put(LIVEACTION_ALERT.getId(), "Alert Name");

    // add custom labels
    Map<InfoElementId, String> customLabelsMap = REPORT_TYPE_TO_CUSTOM_LABELS_MAP.get(reportType);
    // Report types without an entry in the map keep the shared labels unchanged.
    if (customLabelsMap != null) {
      names.putAll(customLabelsMap);
    }

    configuration.setDisplayNames(names);
  }
}
