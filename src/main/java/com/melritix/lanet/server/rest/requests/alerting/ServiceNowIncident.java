/*
 * Immutable snapshot of a ServiceNow incident tied to an internal UUID, built either from separate
 * values or from an ExistingServiceNowIncidentRestResource. Both constructors store the values and
 * derive an HTTPS link to the incident from the host and sys id through generateSnIncidentLink,
 * which is why both can throw URISyntaxException. equals and hashCode cover every field, the link
 * included.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.melritix.commons.util.ValidationUtils;

import java.net.URISyntaxException;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.apache.http.client.utils.URIBuilder;

@Immutable
public final class ServiceNowIncident
{
    /**
     * The internal UUID; the resource-based constructor parses it from the correlation id.
     */
    private final UUID nxId;
    private final String snId;
    private final String short_description;
    private final String description;
    private final Integer snState;
    private final String snNumber;
    private final String snIncidentLink;

    public ServiceNowIncident(UUID nxId, String snId, String short_description, String description, Integer snState, String snNumber, String snHost) throws URISyntaxException
    {
        ValidationUtils.checkAllNull(nxId, snId, short_description, description, snState, snNumber, snHost);

        this.nxId = nxId;
        this.snId = snId;
        this.short_description = short_description;
        this.description = description;
        this.snState = snState;
        this.snNumber = snNumber;
        // Built from this.snId after it is set, so the link always matches the stored sys id.
        this.snIncidentLink = generateSnIncidentLink(snHost, this.snId);
    }

    public ServiceNowIncident(ExistingServiceNowIncidentRestResource serviceNowIncidentRestResource, String snHost) throws URISyntaxException
    {
        ValidationUtils.checkAllNull(serviceNowIncidentRestResource, snHost);

        // The correlation id must be UUID text, otherwise UUID.fromString throws
        // IllegalArgumentException before any field is stored.
        this.nxId = UUID.fromString(serviceNowIncidentRestResource.getCorrelationId());
        this.snId = serviceNowIncidentRestResource.getSysId();
        this.short_description = serviceNowIncidentRestResource.getShortDescription();
        this.description = serviceNowIncidentRestResource.getDescription();
        this.snState = serviceNowIncidentRestResource.getState();
        this.snNumber = serviceNowIncidentRestResource.getNumber();
        this.snIncidentLink = generateSnIncidentLink(snHost, snId);
    }

    private static String generateSnIncidentLink(String host, String snId) throws URISyntaxException
    {
        ValidationUtils.checkAllNull(host, snId);

        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost(host);
        uriBuilder.setPath("/task.do");
        uriBuilder.setParameter("sys_id", snId);
        // toASCIIString escapes any non-ASCII characters, so the stored link contains only ASCII
        // characters.
        return uriBuilder.build().toASCIIString();
    }

    public UUID getNxId()
    {
        return nxId;
    }

    public String getSnId()
    {
        return snId;
    }

    public String getShort_description()
    {
        return short_description;
    }

    public String getDescription()
    {
        return description;
    }

    public Integer getSnState()
    {
        return snState;
    }

    public String getSnNumber()
    {
        return snNumber;
    }

    public String getSnIncidentLink()
    {
        return snIncidentLink;
    }

    /**
     * Includes the link, so the same incident built with different hosts compares unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ServiceNowIncident that = (ServiceNowIncident) o;
        return Objects.equals(nxId, that.nxId) &&
            Objects.equals(snId, that.snId) &&
            Objects.equals(short_description, that.short_description) &&
            Objects.equals(description, that.description) &&
            Objects.equals(snState, that.snState) &&
            Objects.equals(snNumber, that.snNumber) &&
            Objects.equals(snIncidentLink, that.snIncidentLink);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(nxId, snId, short_description, description, snState, snNumber, snIncidentLink);
    }
}
