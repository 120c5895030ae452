package com.melritix.lanet.commons.core.country;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A country as shown by the product: its ISO 3166 code (or "--" when unknown) and its name.
 * Two countries are equal when both code and name are.
 */
@Immutable
public final class LiveActionCountry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String name;

    public LiveActionCountry(final String code, final String name) {
        ValidationUtils.checkNull(code);
        ValidationUtils.checkNull(name);
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LiveActionCountry)) {
            return false;
        }
        final LiveActionCountry other = (LiveActionCountry) o;
        return code.equals(other.code) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return 31 * code.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return code + "/" + name;
    }
}
