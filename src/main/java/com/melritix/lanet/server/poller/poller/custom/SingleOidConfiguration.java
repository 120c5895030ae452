/*
 * Immutable value for one custom OID configuration entry. It joins a UUID, the OID's properties
 * and the association that says which devices it applies to. The name, OID value, units,
 * conversion and processing type are all read from the properties object.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class SingleOidConfiguration implements Serializable {

    /**
     * Identifies the entry, for example when it is updated or deleted by id.
     */
    private final UUID id;
    private final OidProperties oidProperties;
    private final OidAssociation oidAssociation;

    /**
     * All three parts are required; a null in any of them is rejected.
     */
    public SingleOidConfiguration(final UUID id, final OidProperties oidProperties, final OidAssociation oidAssociation) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(oidProperties);
        ValidationUtils.checkNull(oidAssociation);
        this.id = id;
        this.oidProperties = oidProperties;
        this.oidAssociation = oidAssociation;
    }

    public UUID getId() {
        return id;
    }

    /**
     * This getter and the ones after it read straight from oidProperties, so they reflect whatever
     * that object returns.
     */
    public String getName() {
        return oidProperties.getName();
    }

    public Oid getValue() {
        return oidProperties.getValue();
    }

    public String getUnits() {
        return oidProperties.getUnits();
    }

    public OidProperties.ConversionProperties getConversionProperties() {
        return oidProperties.getConversionProperties();
    }

    public OidResultProcessingType getProcessingType() {
        return oidProperties.getProcessingType();
    }

    public OidAssociation getOidAssociation() {
        return oidAssociation;
    }

    /**
     * The id takes part in equality. Two entries with identical properties and association but
     * different ids are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SingleOidConfiguration that = (SingleOidConfiguration) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(oidProperties, that.oidProperties) &&
                Objects.equals(oidAssociation, that.oidAssociation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, oidProperties, oidAssociation);
    }
}
