/*
 * Pairs a GenericLicenseCheckResult with a read-only map of properties keyed by an enum chosen by
 * the state machine that produced the result. The constructor builds the generic result, which
 * applies the state, warning and cause rules, and copies the map, so later edits to the caller's
 * map are not seen. Every license getter delegates to the wrapped result; equality and hashing
 * combine it with the map.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Result of check of license that makes available any properties used by the
 * license check state machine that is using this class.
 *
 */
@Immutable
public class LicenseCheckResult<T extends Enum<T>> {

    private final GenericLicenseCheckResult genericLicenseCheckResult;
    /**
     * Unmodifiable copy; never null, and empty when no properties were supplied.
     */
    private final Map<T, Object> stateProperties;

    public LicenseCheckResult(final LicenseState licenseState,
            final Set<LicenseStateOkWarning> licenseStateOkWarnings,
            final Set<LicenseStateFailureCause> licenseStateFailureCauses,
            final Map<T, Object> stateProperties, final LicenseFeatures licenseFeatures,
            final LicenseMiscProperties licenseMiscProperties,
            final LiveUxLicenseProperties uxLicenseProperties) {

        ValidationUtils.checkNull(licenseState);
        ValidationUtils.checkNull(stateProperties);

        // Example: an OK state with an empty warning set and a one-entry map builds fine, while OK
        // with a failure cause makes this call throw IllegalArgumentException before the map is
        // copied.
        this.genericLicenseCheckResult = new GenericLicenseCheckResult(licenseState,
                licenseStateOkWarnings, licenseStateFailureCauses, licenseFeatures,
                licenseMiscProperties, uxLicenseProperties);
        // Copying into a new HashMap before wrapping detaches this map from the argument; wrapping
        // alone would let the caller's changes show through.
        this.stateProperties = Collections.unmodifiableMap(new HashMap<T, Object>(stateProperties));
    }

    /**
     * Convenience constructor which clones the passed in instance.
     *
     * @param licenseCheckResult
     *            existing instance
     */
    public LicenseCheckResult(final LicenseCheckResult licenseCheckResult) {

        // Re-validates the source's state, warnings and causes and copies its map and sets again;
        // the property objects are passed by reference.
        this(licenseCheckResult.getLicenseState(), licenseCheckResult.getLicenseOkWarnings(),
                licenseCheckResult.getLicenseFailureCauses(), licenseCheckResult.getStateProperties(),
                licenseCheckResult.getLicenseFeatures(), licenseCheckResult.getLicenseMiscProperties(),
                licenseCheckResult.getUxLicenseProperties());
    }

    /**
     * Returns the wrapped result itself, not a copy.
     */
    public GenericLicenseCheckResult getGenericResult() {
        return genericLicenseCheckResult;
    }

    public LicenseFeatures getLicenseFeatures() {
        return genericLicenseCheckResult.getLicenseFeatures();
    }

    public LicenseMiscProperties getLicenseMiscProperties() {
        return genericLicenseCheckResult.getLicenseMiscProperties();
    }

    public LiveUxLicenseProperties getUxLicenseProperties() {
        return genericLicenseCheckResult.getUxLicenseProperties();
    }

    public LicenseState getLicenseState() {
        return genericLicenseCheckResult.getLicenseState();
    }

    public boolean hasLicenseOkWarnings() {
        return !genericLicenseCheckResult.getLicenseOkWarnings().isEmpty();
    }

    public Set<LicenseStateOkWarning> getLicenseOkWarnings() {
        return genericLicenseCheckResult.getLicenseOkWarnings();
    }

    public Set<LicenseStateFailureCause> getLicenseFailureCauses() {
        return genericLicenseCheckResult.getLicenseFailureCauses();
    }

    public Map<T, Object> getStateProperties() {
        return this.stateProperties;
    }

    public boolean isLicenseValid() {
        return genericLicenseCheckResult.isLicenseValid();
    }

    public boolean isLicenseOk() {
        return genericLicenseCheckResult.isLicenseOk();
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        result.append("License State: ").append(getLicenseState()).append("\n");

        if (getLicenseState() == LicenseState.OK) {
            result.append("License OK State Warnings: ");
            if (!this.hasLicenseOkWarnings()) {
                result.append("None");
            } else {
                result.append(getLicenseOkWarnings());
            }
            result.append("\n");
        }
        if (getLicenseState() == LicenseState.FAILURE) {
            result.append("License Failure State Causes: ").append(getLicenseFailureCauses()).append("\n");
        }

        // Properties are listed one per line as key: value, in HashMap iteration order, which is
        // unspecified.
        result.append("License State Properties:");
        if (this.stateProperties.isEmpty()) {
            result.append(" None\n");
        } else {
            result.append("\n");
            for (final Map.Entry<T, Object> entry : this.stateProperties.entrySet()) {
                result.append(entry.getKey()).append(": ");
                result.append(entry.getValue()).append("\n");
            }
        }

        // StringBuilder.append writes a null misc or features object as the text null; the LiveUX
        // properties are not printed here.
        if (getLicenseState() != null) {
            result.append(getLicenseMiscProperties()).append("\n");
            result.append(getLicenseFeatures());
        } else {
            result.append("Could not read/parse license features.\n");
        }

        return result.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        // The exact class match keeps subclasses from comparing equal to this class; the enum type
        // parameter is erased and not compared.
        if (obj == null || !(getClass().equals(obj.getClass()))) {
            return false;
        }
        final LicenseCheckResult other = (LicenseCheckResult)obj;
        // Equal when the wrapped results are equal by all six fields and the maps hold the same
        // key-value pairs.
        return genericLicenseCheckResult.equals(other.genericLicenseCheckResult) && stateProperties.equals(other.getStateProperties());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Hashes the same two parts that equals compares, so equal results give equal hashes.
        hash = 73 * hash + Objects.hashCode(this.genericLicenseCheckResult);
        hash = 73 * hash + Objects.hashCode(this.stateProperties);
        return hash;
    }
}
