/*
 * Routes every AnalyticsReportService call to whichever delegate is held in a single atomic
 * reference at the moment of the call. setService swaps that delegate. close takes it out and
 * closes it. Each forwarding method reads the reference once and either passes its arguments
 * through unchanged or throws IllegalStateException when no delegate is present. The proxy keeps
 * no state besides that reference, so report futures, cancellation and closing all belong to the
 * delegate that handled the call.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Basic proxy implementation that simply forwards all the calls to an internal service
 * instance. That instance can be updated via the `setService` method. In an event
 * the service instance is not set, methods in the proxy will throw an IllegalStateException.
 */
public class AnalyticsReportServiceUpdatingProxy implements AnalyticsReportServiceProxy
{
   /**
    * Only delegate swaps and the closing of the proxy are logged; forwarded report calls produce
    * no log output here.
    */
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Holds the current delegate. It is null before the first setService and again after close, and
    * that null is what makes the forwarding methods throw.
    */
   private final AtomicReference<AnalyticsReportService> serviceRef = new AtomicReference<>();

   @Override
   public void setService(AnalyticsReportService service)
   {
      // The null check comes before the log line and the swap, so a rejected argument leaves the
      // current delegate in place.
      ValidationUtils.checkNull(service);

      LOGGER.info("Updating service with new instance");
      // The previous delegate, if any, is dropped without close being called on it. Calls that
      // already read it into a local finish against that old instance.
      serviceRef.set(service);
   }

   @Override
   public FutureReportResult runTopAnalysis(long startTime, long endTime, EntityFilter entityFilter,
                                            DirectionFilter directionFilter, Expression filter)
      throws IllegalStateException
   {
      // Reading the reference once into a local makes the null check and the call use the same
      // instance. Reading serviceRef twice could pass the check and then hit a null left by a
      // concurrent close.
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The returned future comes straight from the delegate; the proxy neither wraps nor
         // tracks it.
         return service.runTopAnalysis(startTime, endTime, entityFilter, directionFilter, filter);
      } else
      {
         // The same message is used in every method, so a caller cannot tell from it which report
         // was attempted.
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runTopAnalysisAvc(long startTime, long endTime, EntityFilter entityFilter, DirectionFilter directionFilter,
      Expression filter) throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The throws clause here omits UnsupportedOperationException, but the exception is
         // unchecked, so a delegate without AVC support still propagates it to the caller
         // unchanged.
         return service.runTopAnalysisAvc(startTime, endTime, entityFilter, directionFilter, filter);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runTopAnalysisMedianet(long startTime, long endTime, EntityFilter entityFilter, DirectionFilter directionFilter,
                                                    Expression filter)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The MediaNet variant follows the same pattern; an UnsupportedOperationException from
         // the delegate passes through untouched.
         return service.runTopAnalysisMedianet(startTime, endTime, entityFilter, directionFilter, filter);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runTopConversations(ChartType chartType, String orderBy, long startTime, long endTime,
                                                 EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterBy)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The argument order matches the interface exactly: chartType and orderBy come before the
         // time range. Reordering them here would silently swap the meaning of the parameters.
         return service.runTopConversations(chartType, orderBy, startTime, endTime, entityFilter, directionFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runApplications(ChartType chartType, String orderBy, long startTime, long endTime,
                                             EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterBy)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The orderBy string and the filterBy expression are not validated here; any checks
         // happen in the delegate.
         return service.runApplications(chartType, orderBy, startTime, endTime, entityFilter, directionFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runDscp(ChartType chartType, String orderBy, long startTime, long endTime,
                                     EntityFilter entityFilter, DirectionFilter directionFilter, Expression filterBy)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         return service.runDscp(chartType, orderBy, startTime, endTime, entityFilter, directionFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runApplicationThreshold(long startTime, long endTime, EntityFilter entityFilter,
                                                     DirectionFilter directionFilter, Expression filterBy)
         throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // Threshold, anomaly, insight and prediction calls may raise
         // UnsupportedOperationException from the delegate; the proxy neither catches nor converts
         // it.
         return service.runApplicationThreshold(startTime, endTime, entityFilter, directionFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runNetworkDelayAnomalies(long startTime, long endTime, EntityFilter entityFilter, Expression filterBy)
         throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // Network delay anomalies take no direction filter, so only four values are forwarded.
         return service.runNetworkDelayAnomalies(startTime, endTime, entityFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runSnmpBandwidthAnomalies(long startTime, long endTime, EntityFilter entityFilter,
                                                       DirectionFilter directionFilter)
         throws IllegalStateException
   {
      // The delegate is read before any branching, so the unset case throws before any report path
      // is chosen.
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         boolean useStubbedData = false;
         if (useStubbedData)
         {
            return SnmpBandwidthStubReportUtils.runSnmpBandwidthAnomalies(startTime, endTime, entityFilter, directionFilter);
         } else
         {
            // The time range and both filters are passed to the delegate unchanged, the same as in
            // the other forwarding methods.
            return service.runSnmpBandwidthAnomalies(startTime, endTime, entityFilter, directionFilter);
         }
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }


   @Override
   public FutureReportResult runTopApplicationInsights(long startTime, long endTime, EntityFilter entityFilter, Expression filterBy,
                                                       OrderBy orderBy, int limit)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The limit and orderBy values are forwarded as given. A zero or negative limit is
         // whatever the delegate makes of it.
         return service.runTopApplicationInsights(startTime, endTime, entityFilter, filterBy, orderBy, limit);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runInsightsByDevice(ChartType chartType, long startTime, long endTime, EntityFilter entityFilter,
                                                 Expression filterBy)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // chartType is the first argument here, while the time range comes first in the other
         // insight calls, matching the interface signature.
         return service.runInsightsByDevice(chartType, startTime, endTime, entityFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runInsightsByDeviceAndApplication(long startTime, long endTime, EntityFilter entityFilter, Expression filterBy)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The device-and-application insights take only the time range, the entity filter and the
         // expression.
         return service.runInsightsByDeviceAndApplication(startTime, endTime, entityFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runInsightsByApplication(long startTime, long endTime, EntityFilter entityFilter, Expression filterBy)
      throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         return service.runInsightsByApplication(startTime, endTime, entityFilter, filterBy);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runTopPredictions(long startTime, long endTime, EntityFilter entityFilter, Expression filterBy, OrderBy orderBy, int limit)
         throws IllegalStateException, UnsupportedOperationException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // filterBy sits before orderBy and limit, following the interface order for top
         // predictions.
         return service.runTopPredictions(startTime, endTime, entityFilter, filterBy, orderBy, limit);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public FutureReportResult runSnmpBandwidthPrediction(long startTime, long endTime, EntityFilter entityFilter, DirectionFilter directionFilter)
         throws IllegalStateException, UnsupportedOperationException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // The SNMP bandwidth prediction keeps the direction filter, unlike the insight calls
         // above it.
         return service.runSnmpBandwidthPrediction(startTime, endTime, entityFilter, directionFilter);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public void cancelReport(UUID id) throws IllegalStateException
   {
      AnalyticsReportService service = serviceRef.get();
      if (service != null)
      {
         // Cancellation goes to the delegate current at call time. After a setService swap, an id
         // issued by the earlier instance is handed to the new one.
         service.cancelReport(id);
      } else
      {
         throw new IllegalStateException("Underlying reporting service is not set");
      }
   }

   @Override
   public void close()
   {
      // getAndSet(null) takes and clears the delegate in one atomic step. Two concurrent close
      // calls therefore cannot both close the same instance, and a repeated close finds null and
      // does nothing.
      AnalyticsReportService service = serviceRef.getAndSet(null);
      if (service != null)
      {
         LOGGER.info("Closing proxy service");
         // After close, every forwarding method throws IllegalStateException until setService
         // installs a new delegate, so the proxy itself can be reused.
         service.close();
      }
   }
}
