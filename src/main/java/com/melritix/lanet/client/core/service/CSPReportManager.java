/*
 * Keeps the custom reports and the report schedule in a local SdfConfigManager in step with a
 * remote config service. Each write method applies its change locally first and then sends the
 * same change through SdfConfigManagerServiceAsync. If the remote call fails, its callback undoes
 * the local change before passing the failure on. Reads come only from the local manager, so they
 * see a pending write before the remote side confirms it.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.remote.service.SdfConfigManagerServiceAsync;

import java.util.Collection;

public class CSPReportManager {
  private final SdfConfigManager localConfigManager;
  private final SdfConfigManagerServiceAsync configManagerServiceAsync;

  private final CSPReportScheduler reportScheduler;

  public CSPReportManager(SdfConfigManager localConfigManager, SdfConfigManagerServiceAsync configManagerServiceAsync, CSPReportScheduler reportScheduler) {
    ValidationUtils.checkNull(localConfigManager);
    ValidationUtils.checkNull(configManagerServiceAsync);
    ValidationUtils.checkNull(reportScheduler);

    this.localConfigManager = localConfigManager;
    this.configManagerServiceAsync = configManagerServiceAsync;
    this.reportScheduler = reportScheduler;
  }

  /**
   * Adds the report locally before the remote call, so getCustomReport finds it at once; callback
   * may be null, and then the outcome shows only in local state.
   */
  public void saveReportAsync(ReportRequest request, final AsyncCallback<Void> callback) {
    ValidationUtils.checkNull(request);

    final CustomReport report = request.getReport();

    localConfigManager.addCustomReport(report);
    configManagerServiceAsync.addCustomReport(report, new AsyncCallback<Void>() {

      @Override
      public void onSuccess(Void result) {
        if (callback != null) {
          callback.onSuccess(result);
        }
      }

      @Override
      public void onFailure(Throwable throwable) {
        // Rolls back the optimistic local add, because the remote side did not accept the report.
        localConfigManager.removeCustomReport(report);
        if (callback != null) {
          callback.onFailure(throwable);
        }
      }
    });
  }

  public void editReportAsync(ReportRequest request, final AsyncCallback<Void> callback) {
    ValidationUtils.checkNull(request);

    final CustomReport report = request.getReport();

    // Snapshot taken before the local write; null means the name was new, so editing an unknown
    // report "A" that then fails remotely leaves no "A" locally.
    final CustomReport oldReport = localConfigManager.hasCustomReport(report.getName()) ? localConfigManager.getCustomReport(report.getName()) : null;
    localConfigManager.setCustomReport(report);
    configManagerServiceAsync.setCustomReport(report, new AsyncCallback<Void>() {
      @Override
      public void onSuccess(Void result) {
        if (callback != null) {
          callback.onSuccess(result);
        }
      }

      @Override
      public void onFailure(Throwable throwable) {
        // Restores the snapshot if there was one, otherwise removes the report that
        // setCustomReport just added.
        if (oldReport != null) {
          localConfigManager.setCustomReport(oldReport);
        } else {
          localConfigManager.removeCustomReport(report);
        }
        if (callback != null) {
          callback.onFailure(throwable);
        }
      }
    });
  }

  public void removeReportAsync(ReportRequest request, final AsyncCallback<Void> callback) {
    ValidationUtils.checkNull(request);

    final CustomReport report = request.getReport();

    // Removed locally first; on remote failure the same report object is added back.
    localConfigManager.removeCustomReport(report);
    configManagerServiceAsync.removeCustomReport(report, new AsyncCallback<Void>() {
      @Override
      public void onSuccess(Void result) {
        if (callback != null) {
          callback.onSuccess(result);
        }
      }

      @Override
      public void onFailure(Throwable throwable) {
        localConfigManager.addCustomReport(report);
        if (callback != null) {
          callback.onFailure(throwable);
        }
      }
    });
  }

  /**
   * Answered from the local manager alone, with no remote round trip.
   */
  public boolean hasCustomReport(String name) {
    ValidationUtils.checkNull(name);
    return localConfigManager.hasCustomReport(name);
  }

  public CustomReport getCustomReport(String name) {
    ValidationUtils.checkNull(name);
    return localConfigManager.getCustomReport(name);
  }

  public Collection<CustomReport> getCustomReports() {
    return localConfigManager.getCustomReports();
  }

  /**
   * Follows the same write order as the reports: local write, remote write, then a rollback to the
   * schedule captured before the write if the remote call fails.
   */
  public void setReportSchedule(ReportSchedule reportSchedule, final AsyncCallback<Void> callback) {
    ValidationUtils.checkNull(reportSchedule);
    final ReportSchedule oldReportSchedule = localConfigManager.getReportSchedule();
    localConfigManager.setReportSchedule(reportSchedule);
    configManagerServiceAsync.setReportSchedule(reportSchedule, new AsyncCallback<Void>() {
      @Override public void onSuccess(Void result) {
        // The scheduler is asked to reschedule only after the remote side has stored the new
        // schedule; it gets no callback here, so its outcome never reaches this method's callback.
        reportScheduler.schedule(null);
        if (callback != null) {
          callback.onSuccess(result);
        }
      }

      @Override public void onFailure(Throwable throwable) {
        localConfigManager.setReportSchedule(oldReportSchedule);
        if (callback != null) {
          callback.onFailure(throwable);
        }
      }
    });
  }

  public ReportSchedule getReportSchedule() {
    return localConfigManager.getReportSchedule();
  }
}
