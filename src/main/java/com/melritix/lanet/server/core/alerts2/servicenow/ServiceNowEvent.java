/*
 * Immutable value for one ServiceNow event record. It holds the ids, name, type, extra info and
 * event time as given, plus a link to the event's page built from a host and the sys id. It can be
 * built from separate fields or from an ExistingServiceNowEventRestResource, and equality covers
 * all seven fields.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;

import java.net.URISyntaxException;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.apache.http.client.utils.URIBuilder;

@Immutable
public final class ServiceNowEvent {
    private final UUID nxId;

    private final String snId;
    private final String alertName;
    private final String alertType;
    private final String additionalInfo;
    private final String timeOfEvent;
    private final String snEventLink;

    /**
     * Every argument, host included, goes through ValidationUtils.checkAllNull; snHost is used
     * only to build the link and is not stored.
     */
    public ServiceNowEvent(final UUID nxId, final String snId,
            final String alertName, final String alertType, final String additionalInfo, final String timeOfEvent,
            final String snHost) throws URISyntaxException {
        ValidationUtils.checkAllNull(nxId, snId, alertName, alertType, additionalInfo, timeOfEvent, snHost);

        this.nxId = nxId;
        this.snId = snId;
        this.alertName = alertName;
        this.alertType = alertType;
        this.additionalInfo = additionalInfo;
        this.timeOfEvent = timeOfEvent;

        this.snEventLink = generateSnEventLink(snHost, this.snId);
    }

    /**
     * message_key is parsed with UUID.fromString, so a key not in standard UUID text form makes
     * this constructor throw IllegalArgumentException. The other fields are copied as returned,
     * with no checks beyond those generateSnEventLink makes on host and sys id.
     */
    public ServiceNowEvent(final ExistingServiceNowEventRestResource existingServiceNowEventRestResource,
            String snHost) throws URISyntaxException {
        ValidationUtils.checkNull(existingServiceNowEventRestResource);
        ValidationUtils.checkEmptyString(snHost);

        this.nxId = UUID.fromString(existingServiceNowEventRestResource.getMessage_key());
        this.snId = existingServiceNowEventRestResource.getSys_id();
        this.alertName = existingServiceNowEventRestResource.getMetric_name();
        this.alertType = existingServiceNowEventRestResource.getType();
        this.additionalInfo = existingServiceNowEventRestResource.getAdditional_info();
        this.timeOfEvent = existingServiceNowEventRestResource.getTime_of_event();

        this.snEventLink = generateSnEventLink(snHost, this.snId);
    }

    public UUID getNxId() {
        return this.nxId;
    }

    public String getSnId() {
        return this.snId;
    }

    public String getAlertName() {
        return this.alertName;
    }

    public String getAlertType() {
        return this.alertType;
    }

    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    public String getTimeOfEvent() {
        return this.timeOfEvent;
    }

    public String getSnEventLink() {
        return this.snEventLink;
    }

    private static String generateSnEventLink(final String host, final String snId) throws URISyntaxException {
        ValidationUtils.checkAllNull(host, snId);
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost(host);
        uriBuilder.setPath("/em_event.do");
        uriBuilder.setParameter("sys_id", snId);

        return uriBuilder.build().toASCIIString();
    }

    /**
     * The derived link is compared too, so the same sys id under two different hosts gives unequal
     * events; hashCode uses the same seven fields to stay consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ServiceNowEvent that = (ServiceNowEvent) o;
        return Objects.equals(this.nxId, that.nxId) &&
                Objects.equals(this.snId, that.snId) &&
                Objects.equals(this.alertName, that.alertName) &&
                Objects.equals(this.alertType, that.alertType) &&
                Objects.equals(this.additionalInfo, that.additionalInfo) &&
                Objects.equals(this.timeOfEvent, that.timeOfEvent) &&
                Objects.equals(this.snEventLink, that.snEventLink);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.nxId,
                this.snId,
                this.alertName,
                this.alertType,
                this.additionalInfo,
                this.timeOfEvent,
                this.snEventLink);
    }
}
