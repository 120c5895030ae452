/*
 * Immutable value for a port's application that sorts by name alone but is equal only when name,
 * description and the iana flag all match. Two entries with the same name therefore sort together
 * yet stay distinct. hashCode follows equals.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A service that a port is assigned to, e.g. "http" with description "Http". iana tells whether
 * the assignment comes from the IANA port registry. Ordered by name.
 */
@Immutable
public final class Application implements Comparable<Application>, Serializable {

    private final String name;
    private final String description;
    private final boolean iana;

    public Application(String name, String description, boolean iana) {
        ValidationUtils.checkEmptyString(name);

        // The description may be null; equals and hashCode handle that through Objects.
        this.name = name;
        this.description = description;
        this.iana = iana;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(Application other) {
        // Returns 0 for entries that equals treats as different, e.g. two http entries that differ
        // only in iana, so a sorted set keeps just one of them.
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Application)) {
            return false;
        }
        Application that = (Application) o;
        return iana == that.iana && name.equals(that.name) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, iana);
    }

    @Override
    public String toString() {
        return "Application[name=" + name + ", description=" + description + ", iana=" + iana + "]";
    }
}
