/*
 * Static helpers for IP SLA report queries: they map text constants to IpSla.Type values, classify
 * types and error codes, and list the types a report covers. They also compute the start of a
 * relative time range and round times to minute intervals.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpslaReportQueryUtils {

  private static final String POLLING_TYPE = "Basic Polling";

  /**
   * getReportTypes converts these entries in this order, so each one must be a value that
   * getTypeFromSamplebaseConstant accepts.
   */
  private static final List<String> DATA_APPLICATIONS =
      Arrays.asList("Dns", "Dhcp", "Http", "Ftp", "Path Echo", "Udp Echo", "ICMP Echo");

  /**
   * Matching is exact and case-sensitive, and any other text throws IllegalArgumentException.
   */
  public static IpSla.Type getTypeFromSamplebaseConstant(String constant) {
    if (constant.equals("Dns")) {
      return IpSla.Type.DNS;
    } else if (constant.equals("Dhcp")) {
      return IpSla.Type.DHCP;
    } else if (constant.equals("Http")) {
      return IpSla.Type.HTTP;
    } else if (constant.equals("Ftp")) {
      return IpSla.Type.FTP;
    } else if (constant.equals("Path Echo")) {
      return IpSla.Type.PATH_ECHO;
    } else if (constant.equals("Udp Echo")) {
      return IpSla.Type.UDP_ECHO;
    } else if (constant.equals("ICMP Echo")) {
      return IpSla.Type.ECHO;
    } else if (constant.equals("Path Jitter")) {
      return IpSla.Type.PATH_JITTER;
    } else if (constant.equals("Jitter")) {
      return IpSla.Type.JITTER;
    } else if (constant.equals("Video")) {
      return IpSla.Type.VIDEO;
    } else {
      throw new IllegalArgumentException("Unsupported constant: " + constant);
    }
  }

  /**
   * PATH_JITTER counts as a data application here even though it is not in DATA_APPLICATIONS;
   * JITTER, VIDEO and any other type do not.
   */
  public static boolean isDataApplicationType(IpSla.Type type) {
    switch (type) {
      case DNS:
      case DHCP:
      case HTTP:
      case FTP:
      case PATH_ECHO:
      case UDP_ECHO:
      case ECHO:
      case PATH_JITTER:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns a new list of eight types: the seven data applications in list order, followed by
   * JITTER.
   */
  public static List<IpSla.Type> getReportTypes() {
    List<IpSla.Type> types = new ArrayList<IpSla.Type>();
    for (String dataApplication : DATA_APPLICATIONS) {
      types.add(getTypeFromSamplebaseConstant(dataApplication));
    }
    types.add(IpSla.Type.JITTER);
    return types;
  }

  /**
   * Each range is a fixed length back from endDate, with a month taken as 30 days: LAST_WEEK
   * subtracts 604,800,000 ms and LAST_MONTH subtracts 2,592,000,000 ms.
   */
  public static long createStartDate(ReportRange reportRange, long endDate) {

    switch (reportRange) {
      case LAST_HOUR:
        return endDate - (1000L * 60L * 60L);
      case LAST_SIX_HOURS:
        return endDate - (1000L * 60L * 60L * 6L);
      case LAST_DAY:
        return endDate - (1000L * 60L * 60L * 24L);
      case LAST_WEEK:
        return endDate - (1000L * 60L * 60L * 24L * 7L);
      case LAST_MONTH:
        return endDate - (1000L * 60L * 60L * 24L * 30L);
      default:
        throw new UnsupportedOperationException("Unsupported Time Range: " + reportRange);
    }
  }

  /**
   * Ok, None and Other are treated as non-errors, and every other code counts as an error.
   */
  public static boolean isErrorIpslaCode(IpslaErrorCode errorCode) {
    switch (errorCode) {
      case Ok:
      case None:
      case Other:
        return false;
      default:
        return true;
    }
  }

  // Rounds the time down to a multiple of the given interval in minutes
  public static long roundDownToNearestMinute(int minute, long time) {
    long minutes = minute * 60_000 / 60_000;
    // For minute 15 and time 1,000,000,000, the interval is 900,000 ms, the remainder is 100,000
    // and the result is 999,900,000. A minute of 0 makes the remainder a division by zero.
    time -= time % (minutes * 60_000);
    return time;
  }

  // Rounds the time up to the next multiple of the given interval in minutes
  public static long roundUpToNearestMinute(int minute, long time) {
    long minutes = minute * 60_000 / 60_000;
    time -= time % (minutes * 60_000) ;
    // A full interval is always added, so an already aligned time moves forward: with minute 15, a
    // time of 900,000 becomes 1,800,000.
    time += minutes * 60_000;
    return time;
  }
}
