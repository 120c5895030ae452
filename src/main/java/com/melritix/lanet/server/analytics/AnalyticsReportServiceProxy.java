package com.melritix.lanet.server.analytics;

/**
 * An AnalyticsReportService whose backing instance can be swapped while callers keep using the
 * proxy.
 */
public interface AnalyticsReportServiceProxy extends AnalyticsReportService
{
   /**
    * Updates the instance of the underlying service
    */
   void setService(AnalyticsReportService service);
}
