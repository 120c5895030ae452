/*
 * Polls ServiceNow for existing incidents every 30 seconds on one background thread and hands each
 * result to registered listeners as a map from correlation-id UUID to incident. The constructor
 * starts polling only when the stored configuration is valid and its integration type is INCIDENT;
 * schedulePolling and unschedulePolling restart or stop it later, both serialized on
 * schedulerLock. Each run uses whatever connector the supplier returns at that moment, and a null
 * connector makes the poller unschedule itself. shutdown stops the job, the executor and the
 * dispatcher, after which scheduling only logs a failure.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.alerting.ExistingServiceNowIncidentRestResource;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncident;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class ServiceNowPoller {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * A single thread runs every poll, so polls never overlap; a run that takes longer than 30
    * seconds delays the next one instead of running beside it.
    */
   private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
   private final EventDispatcher<ServiceNowPollerListener> eventDispatcher =
         EventDispatcher.makeDispatcher(ServiceNowPollerListener.class);

   private final Supplier<ServiceNowIncidentAlertConnector> serviceNowAlertConnectorSupplier;

   private final Object schedulerLock = new Object();
   /**
    * The one current polling job, or null before the first schedule; guarding it keeps schedule
    * and unschedule calls from different threads from leaving two jobs running.
    */
   @GuardedBy("schedulerLock")
   private ScheduledFuture<?> incidentPollingScheduledFuture;

   public ServiceNowPoller(
         final ServiceNowConfigManagerImpl serviceNowConfigManager,
         final Supplier<ServiceNowIncidentAlertConnector> serviceNowAlertConnector) {
      ValidationUtils.checkNull(serviceNowConfigManager);
      ValidationUtils.checkNull(serviceNowAlertConnector);
      this.serviceNowAlertConnectorSupplier = serviceNowAlertConnector;

      ServiceNowConfiguration configuration = serviceNowConfigManager.getConfiguration();

      if (serviceNowConfigManager.isValidConfig(configuration) &&
            ServiceNowConfiguration.IntegrationType.INCIDENT.equals(configuration.getIntegrationType())) {
         this.schedulePolling();
      }
   }

   /**
    * Sets up one scheduled job.  One for incident polling
    */
   public void schedulePolling() {
      synchronized (schedulerLock) {
         // Cancelling the old job first keeps at most one periodic job, so calling this twice just
         // replaces the schedule.
         this.unschedulePolling();

         try {
            // An initial delay of 0 runs the first poll at once, then one every 30 seconds.
            incidentPollingScheduledFuture = scheduledExecutorService.scheduleAtFixedRate(
                  this::pollIncidents, 0, 30, TimeUnit.SECONDS
            );
         } catch (Exception exception) {
            // Scheduling throws once the executor has been shut down; that is only logged, and no
            // job is left.
            LOGGER.warn("Unable to schedule ServiceNow Polling task", exception);
         }
      }
   }


   private static boolean isScheduledFutureRunning(ScheduledFuture<?> scheduledFuture) {
      // True for any job not yet cancelled; a periodic job does not otherwise complete unless one
      // of its runs throws.
      return scheduledFuture != null && !scheduledFuture.isCancelled();
   }

   public void unschedulePolling() {
      synchronized (schedulerLock) {
         if (isScheduledFutureRunning(incidentPollingScheduledFuture)) {
            // Passing false lets a poll already in progress finish instead of interrupting it,
            // which also covers pollIncidents cancelling its own job from the executor thread.
            incidentPollingScheduledFuture.cancel(false);
         }
      }
   }

   public void addListener(final ServiceNowPollerListener serviceNowPollerListener) {
      ValidationUtils.checkNull(serviceNowPollerListener);
      eventDispatcher.addListener(serviceNowPollerListener);
   }

   public void removeListener(final ServiceNowPollerListener serviceNowPollerListener) {
      ValidationUtils.checkNull(serviceNowPollerListener);
      eventDispatcher.removeListener(serviceNowPollerListener);
   }

   private void fireEvent(final ServiceNowPollerListener.ServiceNowPollerIncidentEvent serviceNowPollerIncidentEvent) {
      ValidationUtils.checkNull(serviceNowPollerIncidentEvent);
      eventDispatcher.getDispatchingProxy().pollerEvent(serviceNowPollerIncidentEvent);
   }

   public void shutdown() {
      // Cancel the job first so no further periodic run starts before the executor and dispatcher
      // are closed.
      unschedulePolling();
      scheduledExecutorService.shutdown();
      eventDispatcher.close();
   }

   private void pollIncidents() {
      try {
         final ServiceNowIncidentAlertConnector serviceNowIncidentConnector =  serviceNowAlertConnectorSupplier.get();
         if (serviceNowIncidentConnector != null) {
            final List<ExistingServiceNowIncidentRestResource> existingServiceNowIncidentRestResourceResponse = serviceNowIncidentConnector.getAll();
            if (existingServiceNowIncidentRestResourceResponse != null) {
               final Map<UUID, ServiceNowIncident> nxIdToServiceNowIncidentMapping = new HashMap<>();

               final String serviceNowUrl =  serviceNowIncidentConnector.getConfiguration() != null ?
                     serviceNowIncidentConnector.getConfiguration().getUrl() : null;

               // Entries whose correlation id is not a UUID string are logged and skipped, a later
               // entry with the same UUID replaces an earlier one, and the event is fired even
               // when the map ends up empty.
               for (ExistingServiceNowIncidentRestResource existingServiceNowIncidentRestResource : existingServiceNowIncidentRestResourceResponse) {
                  try {
                     final UUID nxId = UUID.fromString(existingServiceNowIncidentRestResource.getCorrelationId());

                     final ServiceNowIncident serviceNowIncident = new ServiceNowIncident(
                           existingServiceNowIncidentRestResource,
                           serviceNowUrl
                     );
                     nxIdToServiceNowIncidentMapping.put(nxId, serviceNowIncident);
                  } catch (IllegalArgumentException iae) {
                     LOGGER.warn(iae.getMessage());
                  }
               }

               fireEvent(new ServiceNowPollerListener.ServiceNowPollerIncidentEvent(this, nxIdToServiceNowIncidentMapping));
            }
         } else {
            LOGGER.info("ServiceNow configuration is null, un-scheduling ServiceNow polling...");
            // Polling stays stopped until schedulePolling is called again.
            this.unschedulePolling();
         }
      } catch (URISyntaxException exception) {
         LOGGER.warn("Unable to poll ServiceNow: " + exception.getMessage());
      } catch (Exception e) {
         // Catching every other exception keeps the job scheduled, because a run that throws would
         // suppress all later runs of scheduleAtFixedRate.
         LOGGER.error("Problem polling ServiceNow: ", e);
      }
   }
}
