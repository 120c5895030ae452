/*
 * Callback contract for reacting to ServiceNow configuration changes. Listeners receive an event
 * carrying the event's source along with the configuration before and after the change. The event
 * class is final, and its fields are assigned only in the constructor; neither configuration is
 * checked, so either may be null.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

public interface ServiceNowConfigListener {

    void configUpdated(ServiceNowConfigEvent event);

    @Immutable
    final class ServiceNowConfigEvent extends EventObject {

        private final ServiceNowConfiguration previousConfig;
        private final ServiceNowConfiguration newConfig;

        /**
         * Constructor.
         *
         * @param source the object on which the Event initially occurred.
         */
        public ServiceNowConfigEvent(Object source, ServiceNowConfiguration previousConfig, ServiceNowConfiguration newConfig) {
            // EventObject rejects a null source by throwing IllegalArgumentException, so an event
            // cannot be created without one.
            super(source);
            this.previousConfig = previousConfig;
            this.newConfig = newConfig;
        }

        public ServiceNowConfiguration getPreviousConfig() {
            return previousConfig;
        }

        public ServiceNowConfiguration getNewConfig() {
            return newConfig;
        }
    }

}
