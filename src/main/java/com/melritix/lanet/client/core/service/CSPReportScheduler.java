/*
 * Forwards each report-schedule call to another ReportScheduleServiceAsync, wrapping the caller's
 * callback in a RedirectCallback before handing it on.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.ipsla.RedirectCallback;
import com.melritix.lanet.remote.service.ReportScheduleServiceAsync;

import java.io.IOException;

public class CSPReportScheduler implements ReportScheduleServiceAsync {
  private ReportScheduleServiceAsync scheduleServiceAsync;

  public CSPReportScheduler(ReportScheduleServiceAsync scheduleServiceAsync) {
    ValidationUtils.checkNull(scheduleServiceAsync);
    this.scheduleServiceAsync = scheduleServiceAsync;
  }

  @Override public void schedule(final AsyncCallback<Void> callback) {
    // The callback may be null, as CSPReportManager passes after a schedule change; it is wrapped
    // all the same.
    this.scheduleServiceAsync.schedule(new RedirectCallback<>(callback));
  }

  @Override
  public void getReportResourcesZip(AsyncCallback<byte[]> callback) throws IOException {
    // Any IOException declared here can come only from the delegate's call.
    this.scheduleServiceAsync.getReportResourcesZip(new RedirectCallback<>(callback));
  }
}
