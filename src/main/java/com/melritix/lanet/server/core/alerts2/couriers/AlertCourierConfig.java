/*
 * Immutable, serializable record tying a courier id and type to its options and an enabled flag;
 * equality and hashing cover all four fields, so two configs that differ only in isEnabled are
 * unequal.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class AlertCourierConfig implements Serializable {

    private final UUID id;
    private final AlertCourierType type;
    private final AlertCourierConfigOptions courierOptions;
    private final boolean isEnabled;

    /**
     * Only id and type are checked for null; courierOptions may be null, and equals, hashCode and
     * toString all handle that through Objects and string concatenation.
     */
    public AlertCourierConfig(UUID id, AlertCourierType type, AlertCourierConfigOptions courierOptions, boolean isEnabled) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(type);
        this.id = id;
        this.type = type;
        this.courierOptions = courierOptions;
        this.isEnabled = isEnabled;
    }

    public UUID getId() {
        return id;
    }

    public AlertCourierType getType() {
        return type;
    }

    public AlertCourierConfigOptions getCourierOptions() {
        return courierOptions;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlertCourierConfig)) {
            return false;
        }
        AlertCourierConfig that = (AlertCourierConfig) o;
        // Options compare through their own equals, so an options subclass without value equality
        // makes otherwise identical configs unequal.
        return Objects.equals(id, that.id)
                && Objects.equals(type, that.type)
                && Objects.equals(courierOptions, that.courierOptions)
                && Objects.equals(isEnabled, that.isEnabled);
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals: a field added there needs adding here too.
        return Objects.hash(id, type, courierOptions, isEnabled);
    }

    @Override
    public String toString() {
        return "AlertCourierConfig{" +
                "id=" + id +
                ", type=" + type +
                ", courierOptions=" + courierOptions +
                ", isEnabled=" + isEnabled +
                '}';
    }
}
