/*
 * Holds one alerting configuration: identifier configs, courier configs and the release version
 * that last updated it. Both collections go through checkNull and are then frozen with
 * ImmutableListBuilder, and the getters return those frozen lists. The version can only be changed
 * by building a new object with withLastUpdatedVersion.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.main.ReleaseVersion;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AlertingConfigurationImpl implements Serializable, AlertingConfiguration {

    private final List<AlertIdentifierConfig> identifiers;
    private final List<AlertCourierConfig> couriers;
    /**
     * May be null, since the constructor does not check it.
     */
    private final ReleaseVersion lastUpdatedVersion;

    public AlertingConfigurationImpl(Collection<AlertIdentifierConfig> identifiers, Collection<AlertCourierConfig> couriers, ReleaseVersion lastUpdatedVersion) {
        ValidationUtils.checkNull(identifiers);
        ValidationUtils.checkNull(couriers);
        this.identifiers = new ImmutableListBuilder<>(identifiers).freeze();
        this.couriers = new ImmutableListBuilder<>(couriers).freeze();
        this.lastUpdatedVersion = lastUpdatedVersion;
    }

    @Override
    public List<AlertIdentifierConfig> getIdentifiers() {
        return identifiers;
    }

    public List<AlertCourierConfig> getCouriers() {
        return couriers;
    }

    public ReleaseVersion getLastUpdatedVersion() {
        return lastUpdatedVersion;
    }

    /**
     * Equality uses only the identifier and courier lists, so two configurations that differ only
     * in lastUpdatedVersion compare equal; hashCode uses the same two lists.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertingConfigurationImpl that = (AlertingConfigurationImpl) o;
        return Objects.equals(identifiers, that.identifiers) &&
               Objects.equals(couriers, that.couriers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifiers, couriers);
    }

    @Override
    public String toString() {
        return "AlertingConfigurationImpl{ identifiers=" + identifiers + ", couriers=" + couriers + "}";
    }

    public AlertingConfigurationImpl withLastUpdatedVersion(ReleaseVersion newLastUpdatedVersion) {
        return new AlertingConfigurationImpl(identifiers, couriers, newLastUpdatedVersion);
    }
}
