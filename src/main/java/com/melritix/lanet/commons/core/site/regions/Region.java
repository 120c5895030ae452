/*
 * Holds one immutable region value: an id, a long name, a short name and a RegionType. Equality
 * covers the id as well, so two regions with identical names and type but different ids are
 * unequal. This differs from the name-only matching in MutableRegionManager.
 */
package com.melritix.lanet.commons.core.site.regions;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class Region implements Serializable {
    private final UUID id;
    private final String longName;
    private final String shortName;
    private final RegionType type;

    /**
     * id and type go through checkNull and both names through checkEmptyString, all before any
     * field is assigned.
     */
    public Region(UUID id, String longName, String shortName, RegionType type) {
        checkNull(id);
        checkEmptyString(longName);
        checkEmptyString(shortName);
        checkNull(type);

        this.id = id;
        this.longName = longName;
        this.shortName = shortName;
        this.type = type;
    }

    public UUID getId() {
        return id;
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    public RegionType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Region region = (Region) o;
        // type is compared with == because enum constants are singletons; the other fields use
        // Objects.equals.
        return Objects.equals(id, region.id) &&
                Objects.equals(longName, region.longName) &&
                Objects.equals(shortName, region.shortName) &&
                type == region.type;
    }

    @Override
    public int hashCode() {

        return Objects.hash(id, longName, shortName, type);
    }

    @Override
    public String toString() {
        return "Region{" +
                "id=" + id +
                ", longName='" + longName + '\'' +
                ", shortName='" + shortName + '\'' +
                ", type=" + type +
                '}';
    }
}
