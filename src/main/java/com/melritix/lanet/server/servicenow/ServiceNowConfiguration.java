/*
 * Value object holding ServiceNow connection settings: the URL, the username, the password as a
 * char array and the integration type. Each constructor argument is passed through
 * ValidationUtils.checkNull. IntegrationType maps between the enum and the lowercase names written
 * to storage and received in requests.
 */
package com.melritix.lanet.server.servicenow;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServiceNowConfiguration {

    private final String url;
    private final String username;
    private final char[] password;
    private final IntegrationType integrationType;
    public ServiceNowConfiguration(String url, String username, char[] password, IntegrationType integrationType) {
        ValidationUtils.checkNull(url);
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(password);
        ValidationUtils.checkNull(integrationType);
        this.url = url;
        this.username = username;
        this.password = password;
        this.integrationType = integrationType;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    public IntegrationType getIntegrationType() { return integrationType; }

    public enum IntegrationType {
        INCIDENT("incident"),
        EVENT_MANAGEMENT_PLUGIN("event_management_plugin");

        private final String name;

        IntegrationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Null or empty input yields INCIDENT. Otherwise the name must exactly equal a constant's
         * name, so "event_management_plugin" gives EVENT_MANAGEMENT_PLUGIN while "EVENT" throws
         * IllegalArgumentException.
         */
        public static IntegrationType getIntegrationTypeFromString(String integrationName) throws IllegalArgumentException {
            if (integrationName == null || integrationName.isEmpty()) {
                return INCIDENT;
            } else {
                for (IntegrationType integrationType : values()) {
                    if (integrationType.getName().equals(integrationName)) {
                        return integrationType;
                    }
                }
                throw new IllegalArgumentException("ServiceNow Integration type with name: "
                        + integrationName + " not supported");
            }
        }
    }
}
