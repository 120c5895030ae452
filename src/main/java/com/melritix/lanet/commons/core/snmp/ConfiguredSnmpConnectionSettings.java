/*
 * Holds one named profile made of a name, an id, a rank and the connection settings, all fixed at
 * construction. Name, id and settings are checked for null. The rank is a primitive and may take
 * any long value. Equality covers all four values, so two profiles with the same id but different
 * ranks are not equal.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A named profile of SNMP connection settings in the credentials store. The rank orders the
 * profiles as they are tried on a device.
 */
@Immutable
public final class ConfiguredSnmpConnectionSettings implements Serializable {

    private final String name;
    private final String id;
    private final long rank;
    private final SnmpConnectionSettings settings;

    public ConfiguredSnmpConnectionSettings(String name, String id, long rank, SnmpConnectionSettings settings) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(settings);

        this.name = name;
        this.id = id;
        this.rank = rank;
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public long getRank() {
        return rank;
    }

    public SnmpConnectionSettings getSettings() {
        return settings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test is enough here because the class is final, so no subclass can make
        // equals asymmetric.
        if (!(o instanceof ConfiguredSnmpConnectionSettings)) {
            return false;
        }
        ConfiguredSnmpConnectionSettings that = (ConfiguredSnmpConnectionSettings) o;
        return rank == that.rank && name.equals(that.name) && id.equals(that.id) && settings.equals(that.settings);
    }

    @Override
    public int hashCode() {
        // Takes the same four values as equals, so equal profiles get equal hashes; the rank is
        // boxed for Objects.hash.
        return Objects.hash(name, id, rank, settings);
    }

    @Override
    public String toString() {
        // The settings hold credentials and are left out.
        return "ConfiguredSnmpConnectionSettings[name=" + name + ", id=" + id + ", rank=" + rank + "]";
    }
}
