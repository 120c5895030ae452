/*
 * Provides the shared setup for IP SLA report jobs run by the Quartz scheduler. execute pulls the
 * report request, the services and the user's device access out of the job data map. It resolves
 * the report's time window, writes it back onto the report, and then reads the omit-aggregates
 * flag. getDeviceSerialsToQueryFor, getServices and getReport read fields that execute sets, so
 * execute must run before them. interrupt forwards to the subclass's cancelRequest so a running
 * query can be stopped.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportRequest;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.server.core.scheduler.ResultJobImpl;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public abstract class IpslaReportJobSnmp<R extends IpslaReportResult> extends ResultJobImpl<R> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * These fields are set by execute and stay null before it runs; getDeviceSerialsToQueryFor and
   * the getters depend on them.
   */
  private IpslaServices services;
  private IpslaReportRequest request;
  private IpslaReport report;
  /**
   * Holds the resolved report window in epoch milliseconds: first is the start and second is the
   * end.
   */
  private ImmutablePair<Long, Long> datePair;
  private UserDeviceAccess userDeviceAccess;

  /**
   * True only when the job data map holds the omit-aggregates key with a true value; a missing key
   * leaves it false.
   */
  protected boolean omitAggregates;
  // XXX: APPLICATION
  public static final String DATA_APP_KEY = "IpSla Latest completion time";
  public static final String JITTER_LATENCY_SD_KEY = "Jitter Latest Latency S to D";
  public static final String JITTER_LATENCY_DS_KEY = "Jitter Latest Latency D to S";
  // XXX: JITTER
  public static final String JITTER_SD_KEY = "Latest Average Jitter from S to D";
  public static final String JITTER_DS_KEY = "Latest Average Jitter from D to S";
  public static final String JITTER_LOSS_SD_KEY = "Jitter Latest Packet Loss S to D";
  public static final String JITTER_LOSS_DS_KEY = "Jitter Latest Packet Loss D to S";
  public static final String JITTER_MOS_KEY = "Jitter Latest MOS Score";
  // XXX: VIDEO
  public static final String VIDEO_LATENCY_KEY = "One way ave from Src to Dest";
  public static final String VIDEO_JITTER_KEY = "Inter-Arrival Jitter";
  public static final String VIDEO_LOSS_KEY = "Video Packets Loss Src to Dest";

  @Override
  public void interrupt() throws UnableToInterruptJobException {
    // Stopping a running job is handed to the subclass, which cancels its outstanding distributed
    // request.
    cancelRequest();
  }

  protected abstract void cancelRequest();

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    JobDataMap jobMap = context.getJobDetail().getJobDataMap();
    // XXX: can we make this type safe?
    request = (IpslaReportRequest) jobMap.get(IpslaJobParams.REQUEST.getName());
    report = (IpslaReport) request.getReport();
    services = (IpslaServices) jobMap.get(IpslaJobParams.SERVICES.getName());
    userDeviceAccess =
        (UserDeviceAccess) jobMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
    datePair =
        createDatePair(
            request
                .getReport()); // the report's own start and end dates are only used for 'CUSTOM'
    // The report's dates are overwritten with the resolved window so later result objects use it.
    // For LAST_HOUR run at time T, the report ends up spanning T - 3,600,000 to T.
    report.setStartDate(new Date(datePair.getFirst()));
    report.setEndDate(new Date(datePair.getSecond()));
    // Checking containsKey first means the flag is only read when the job was scheduled with it.
    omitAggregates =
        jobMap.containsKey(IpslaJobParams.OMIT_AGGREGATES.getName())
            && jobMap.getBooleanValue(IpslaJobParams.OMIT_AGGREGATES.getName());
  }

  /**
   * Decides which devices a query may cover. A user without all-view access may name only a device
   * in their view set, or an exception is thrown; naming none yields all their view devices. A
   * user with all-view access gets the named device without a check, or every historical device
   * serial when none is named. A missing user device access also throws. The returned list is
   * always a new one.
   */
  public List<DeviceSerial> getDeviceSerialsToQueryFor(DeviceSerial grabRequestDeviceSerial)
      throws UserDeviceAccessException {

    if (userDeviceAccess == null) {
      throw new UserDeviceAccessException("No authenticated user");
    }

    List<DeviceSerial> deviceSerialsForQuery = new ArrayList<DeviceSerial>();

    if (!(userDeviceAccess.getEffectiveAllViewAccess())) {
      Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();
      if (grabRequestDeviceSerial != null && viewDevices.contains(grabRequestDeviceSerial)) {
        // We have an explicit serial, use it
        deviceSerialsForQuery.add(grabRequestDeviceSerial);
      } else if ((grabRequestDeviceSerial != null
          && !viewDevices.contains(grabRequestDeviceSerial))) {
        throw new UserDeviceAccessException("Selected device is not authorized for viewing");
      }
      else if (grabRequestDeviceSerial == null) {
        deviceSerialsForQuery.addAll(viewDevices);
        LOGGER.info("userDeviceAccess adding view devices: " + deviceSerialsForQuery.size());
      }
    } else {
      if (grabRequestDeviceSerial == null) {
        // No device selected: query all historical devices
        deviceSerialsForQuery.addAll(services.getHistoricalDeviceInfoService().getAllHistoricalDeviceSerials());
      } else {
        deviceSerialsForQuery.add(grabRequestDeviceSerial);
      }
    }

    return deviceSerialsForQuery;
  }

  private ImmutablePair<Long, Long> createDatePair(CustomReport report) {
    ReportRange reportRange = report.getReportRange();
    // CUSTOM keeps the report's own start and end. Any other range ends at the current time and
    // starts where createStartDate puts it, which throws for ranges it does not handle.
    if (reportRange == ReportRange.CUSTOM) {
      return new ImmutablePair<Long, Long>(
          report.getStartDate().getTime(), report.getEndDate().getTime());
    } else {
      long endDate = System.currentTimeMillis();
      long startDate =
          IpslaReportQueryUtils.createStartDate(reportRange, endDate);
      return new ImmutablePair<Long, Long>(startDate, endDate);
    }
  }

  public IpslaServices getServices() {
    return services;
  }

  public IpslaReport getReport() {
    return report;
  }
}
