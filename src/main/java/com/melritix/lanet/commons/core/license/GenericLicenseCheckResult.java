/*
 * Holds the immutable outcome of one license check: a LicenseState, warnings allowed only with OK,
 * causes required with FAILURE, and the feature, miscellaneous and LiveUX property objects read
 * from the license. The main constructor enforces those pairings and copies both enum sets into
 * unmodifiable EnumSets, so later changes to the caller's sets are not seen. The copy constructor
 * routes through it and so is validated again. equals and hashCode cover all six fields, and
 * toString prints the sets that belong to the state and a fixed message for each absent property
 * object.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Result of check of license that makes available any properties.
 */
@Immutable
public class GenericLicenseCheckResult implements Serializable {

    /**
     * Never null after construction, and it decides which of the two sets below may be non-empty.
     */
    private final LicenseState licenseState;
    /**
     * Empty unless licenseState is OK; never null, and an empty set stands for no warnings.
     */
    private final Set<LicenseStateOkWarning> licenseStateOkWarnings;
    /**
     * Non-empty exactly when licenseState is FAILURE; never null.
     */
    private final Set<LicenseStateFailureCause> licenseStateFailureCauses;
    /**
     * May be null, in which case toString reports that the features could not be read.
     */
    private final LicenseFeatures licenseFeatures;
    private final LicenseMiscProperties licenseMiscProperties;
    private final LiveUxLicenseProperties uxLicenseProperties;

    public GenericLicenseCheckResult(final LicenseState licenseState,
            final Set<LicenseStateOkWarning> licenseStateOkWarnings,
            final Set<LicenseStateFailureCause> licenseStateFailureCauses,
            final LicenseFeatures licenseFeatures,
            final LicenseMiscProperties licenseMiscProperties,
            final LiveUxLicenseProperties uxLicenseProperties) {

        ValidationUtils.checkNull(licenseState);
        ValidationUtils.checkNull(uxLicenseProperties);
        // Example: FAILURE with a null or empty cause set is rejected here, while FAILURE with one
        // cause passes. An OK state with any cause, or a FAILURE state with any warning, is
        // rejected by the two checks below.
        if (licenseState == LicenseState.FAILURE && (licenseStateFailureCauses == null || licenseStateFailureCauses.isEmpty())) {
            throw new IllegalArgumentException("License state " + licenseState + " must have one or more "
                    + "licenseStateFailureCauses values specified");
        }
        if (licenseState != LicenseState.OK && licenseStateOkWarnings != null && !licenseStateOkWarnings.isEmpty()) {
            throw new IllegalArgumentException("License state " + licenseState + " does not support licenseStateOkWarnings values");
        }
        if (licenseState != LicenseState.FAILURE && licenseStateFailureCauses != null && !licenseStateFailureCauses.isEmpty()) {
            throw new IllegalArgumentException("License state " + licenseState + " does not support licenseStateFailureCauses values");
        }

        this.licenseState = licenseState;
        // The non-empty test must come before EnumSet.copyOf, which throws on an empty collection
        // that is not itself an EnumSet because it cannot tell the element type. Null and empty
        // both become the shared empty set.
        if (licenseStateOkWarnings != null && !licenseStateOkWarnings.isEmpty()) {
            this.licenseStateOkWarnings = Collections.unmodifiableSet(EnumSet.copyOf(licenseStateOkWarnings));
        }
        else {
            this.licenseStateOkWarnings = (Set)Collections.EMPTY_SET;
        }
        if (licenseStateFailureCauses != null && !licenseStateFailureCauses.isEmpty()) {
            this.licenseStateFailureCauses = Collections.unmodifiableSet(EnumSet.copyOf(licenseStateFailureCauses));
        }
        else {
            this.licenseStateFailureCauses = (Set)Collections.EMPTY_SET;
        }
        this.licenseFeatures = licenseFeatures;
        this.licenseMiscProperties = licenseMiscProperties;
        this.uxLicenseProperties = uxLicenseProperties;
    }

    /**
     * Convenience constructor which clones the passed in instance.
     *
     * @param genericLicenseCheckResult
     *            existing instance
     */
    public GenericLicenseCheckResult(final GenericLicenseCheckResult genericLicenseCheckResult) {

        // The getters return the already validated, unmodifiable sets, so this re-runs the same
        // checks and copies the sets once more. The property objects are the same references as in
        // the source instance.
        this(genericLicenseCheckResult.getLicenseState(),
                genericLicenseCheckResult.getLicenseOkWarnings(),
                genericLicenseCheckResult.getLicenseFailureCauses(),
                genericLicenseCheckResult.getLicenseFeatures(),
                genericLicenseCheckResult.getLicenseMiscProperties(),
                genericLicenseCheckResult.getUxLicenseProperties());
    }

    public LicenseFeatures getLicenseFeatures() {
        return licenseFeatures;
    }

    public LicenseMiscProperties getLicenseMiscProperties() {
        return licenseMiscProperties;
    }

    public LiveUxLicenseProperties getUxLicenseProperties() {
        return uxLicenseProperties;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

    public boolean hasLicenseOkWarnings() {
        return !licenseStateOkWarnings.isEmpty();
    }

    public Set<LicenseStateOkWarning> getLicenseOkWarnings() {
        return licenseStateOkWarnings;
    }

    public Set<LicenseStateFailureCause> getLicenseFailureCauses() {
        return licenseStateFailureCauses;
    }

    /**
     * Same test as isLicenseOk: only the OK state counts, so any other state, including FAILURE,
     * gives false.
     */
    public boolean isLicenseValid() {
        return licenseState == LicenseState.OK;
    }

    public boolean isLicenseOk() {
        return licenseState == LicenseState.OK;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        result.append("License State: ").append(licenseState).append("\n");

        // Only the set relevant to the current state is printed, matching the constructor rule
        // that the other set is always empty.
        if (licenseState == LicenseState.OK) {
            result.append("License OK State Warnings: ");
            if (!this.hasLicenseOkWarnings()) {
                result.append("None");
            } else {
                result.append(getLicenseOkWarnings());
            }
            result.append("\n");
        }
        if (licenseState == LicenseState.FAILURE) {
            result.append("License Failure State Causes: ").append(licenseStateFailureCauses).append("\n");
        }

        if (licenseFeatures != null) {
            result.append(licenseFeatures.toString());
        } else {
            result.append("Could not read/parse license features.\n");
        }
        if (licenseMiscProperties != null) {
            result.append("\n").append(licenseMiscProperties);
        } else {
            result.append("Could not read/parse license miscellaneous properties.\n");
        }
        if (uxLicenseProperties != null) {
            result.append("\n").append(uxLicenseProperties);
        } else {
            result.append("Could not read/parse the LiveUX license properties.\n");
        }
        return result.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        // Requires the exact same runtime class, so a subclass instance never equals a base
        // instance even with identical fields.
        if (obj == null || !(getClass().equals(obj.getClass()))) {
            return false;
        }
        final GenericLicenseCheckResult other = (GenericLicenseCheckResult)obj;
        // The two sets are never null and compare by content; the property objects may be null and
        // are compared with Objects.equals.
        return getLicenseState() == other.getLicenseState()
                && getLicenseOkWarnings().equals(other.getLicenseOkWarnings())
                && getLicenseFailureCauses().equals(other.getLicenseFailureCauses())
                && Objects.equals(getLicenseFeatures(), other.getLicenseFeatures())
                && Objects.equals(getLicenseMiscProperties(), other.getLicenseMiscProperties())
                && Objects.equals(getUxLicenseProperties(), other.getUxLicenseProperties());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same six fields that equals compares, so equal results produce equal hashes.
        hash = 37 * hash + (this.licenseState != null ? this.licenseState.hashCode() : 0);
        hash = 37 * hash + Objects.hashCode(this.licenseStateOkWarnings);
        hash = 37 * hash + Objects.hashCode(this.licenseStateFailureCauses);
        hash = 37 * hash + Objects.hashCode(this.licenseFeatures);
        hash = 37 * hash + Objects.hashCode(this.licenseMiscProperties);
        hash = 37 * hash + Objects.hashCode(this.uxLicenseProperties);
        return hash;
    }
}
