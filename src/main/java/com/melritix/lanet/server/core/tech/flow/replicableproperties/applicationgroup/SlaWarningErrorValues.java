/*
 * Holds a named warning value and error value of type T together with an enabled flag, and serves
 * as the limit pair an ApplicationThreshold applies. The name and both values go through
 * ValidationUtils.checkNull and are fixed at construction.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class SlaWarningErrorValues<T> implements Serializable {

    private final String name;
    private final T warningValue;
    private final T errorValue;
    private final boolean isEnabled;

    public SlaWarningErrorValues(String name, T warningValue, T errorValue, boolean isEnabled) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(warningValue);
        ValidationUtils.checkNull(errorValue);

        this.name = name;
        this.warningValue = warningValue;
        this.errorValue = errorValue;
        this.isEnabled = isEnabled;
    }

    public String getName() {
        return this.name;
    }

    public T getWarningValue() {
        return this.warningValue;
    }

    public T getErrorValue() {
        return this.errorValue;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts subclasses through instanceof and compares all four fields, calling equals on
        // the other object's values; every check runs before the result is returned.
        if (obj instanceof SlaWarningErrorValues) {
            SlaWarningErrorValues value = (SlaWarningErrorValues) obj;
            boolean isEqual = true;
            isEqual &= value.getErrorValue().equals(this.errorValue);
            isEqual &= value.getWarningValue().equals(this.warningValue);
            isEqual &= value.getName().equals(this.name);
            isEqual &= value.isEnabled == this.isEnabled;
            return isEqual;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Omits isEnabled, so an enabled and a disabled pair with the same name and values are
        // unequal but hash the same, which equals allows.
        return 33 + this.warningValue.hashCode() + this.errorValue.hashCode() + this.name.hashCode();
    }

}
