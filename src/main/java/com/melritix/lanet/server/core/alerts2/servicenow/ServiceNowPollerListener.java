/*
 * Callback contract for the poller's results: pollerEvent receives one event per completed poll.
 * The event carries a map from correlation-id UUID to the matching ServiceNow incident, held as an
 * ImmutableMap so listeners cannot change it.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncident;

import java.util.EventObject;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.Immutable;

public interface ServiceNowPollerListener {
   void pollerEvent(final ServiceNowPollerIncidentEvent serviceNowPollerIncidentEvent);

   @Immutable
   final class ServiceNowPollerIncidentEvent extends EventObject {
      private final ImmutableMap<UUID, ServiceNowIncident> nxToServiceNowIncidentMapping;

      public ServiceNowPollerIncidentEvent(final Object source,
                                           final Map<UUID, ServiceNowIncident> nxToServiceNowIncidentMapping) {
         super(source);
         ValidationUtils.checkNull(nxToServiceNowIncidentMapping);

         // The map must not be null; an empty map is accepted and means the poll produced no
         // usable incidents.
         this.nxToServiceNowIncidentMapping = CollectionUtils.toImmutableMap(nxToServiceNowIncidentMapping);
      }

      public Map<UUID, ServiceNowIncident> getNxToServiceNowIncidentMapping() {
         return nxToServiceNowIncidentMapping;
      }
   }
}
