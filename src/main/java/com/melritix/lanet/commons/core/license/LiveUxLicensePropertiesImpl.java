/*
 * Holds one immutable, serializable snapshot of a LiveUx license: whether it is supported, its
 * number, a trial flag, optional start, expiration and actual expiration timestamps, an optional
 * warning-day count, and a non-null feature set. The constructor requires a supported license to
 * carry a non-empty number and at least one feature, while an unsupported one may carry anything,
 * which is how the shared no-support instance is built. Each nullable value has a has-check paired
 * with its getter. Equality comes in two forms: full equality, and one that ignores the actual
 * expiration date.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class LiveUxLicensePropertiesImpl implements LiveUxLicenseProperties, Serializable {
    /**
     * Shared instance returned by getNoSupportInstance. Because isSupported is false, the
     * constructor skips the number and feature checks, so the empty license number and the empty
     * feature set are accepted. It is marked as a trial and has no dates or warning days.
     */
    private static final LiveUxLicensePropertiesImpl NO_SUPPORT_INSTANCE = new LiveUxLicensePropertiesImpl(
            false, "", true, null, null, null, null, LiveUxLicenseFeatures.getEmptyInstance());

    private final boolean isSupported;
    private final String licenseNumber;
    private final boolean isTrial;

    private final Long startDate;
    private final Long expirationDate;
    private final Long actualExpirationDate;
    private final Integer expirationWarningDays;

    private final LiveUxLicenseFeatures features;

    /**
     * Dates are stored as boxed Longs and warning days as a boxed Integer so that null can mean
     * absent; the has-methods test exactly that null.
     */
    public LiveUxLicensePropertiesImpl(boolean isSupported, String licenseNumber, boolean isTrial,
            Long startDate, Long expirationDate, Long actualExpirationDate, Integer expirationWarningDays,
            LiveUxLicenseFeatures features) {
        // features is checked first because the supported branch below and hasFeatures both
        // dereference it.
        ValidationUtils.checkNull(features);

        if (isSupported) {
            ValidationUtils.checkEmptyString(licenseNumber);
            // A supported license whose feature set reports no features is rejected with
            // IllegalArgumentException at construction.
            if (!features.hasFeatures()) {
                throw new IllegalArgumentException("");
            }
        }

        this.isSupported = isSupported;
        this.licenseNumber = licenseNumber;
        this.isTrial = isTrial;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
        this.actualExpirationDate = actualExpirationDate;
        this.expirationWarningDays = expirationWarningDays;
        this.features = features;
    }

    public static LiveUxLicensePropertiesImpl getNoSupportInstance() {
        return NO_SUPPORT_INSTANCE;
    }

    @Override
    public boolean isSupported() {
        return isSupported;
    }

    @Override
    public String getLicenseNumber() {
        return licenseNumber;
    }

    @Override
    public boolean isTrial() {
        return isTrial;
    }

    @Override
    public boolean hasStartDate() {
        return startDate != null;
    }

    @Override
    public Long getStartDate() {
        return startDate;
    }

    @Override
    public boolean hasExpirationDate() {
        return expirationDate != null;
    }

    @Override
    public Long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public boolean hasActualExpirationDate() {
        return actualExpirationDate != null;
    }

    @Override
    public Long getActualExpirationDate() {
        return actualExpirationDate;
    }

    @Override
    public boolean hasExpirationWarningDays() {
        return expirationWarningDays != null;
    }

    @Override
    public Integer getExpirationWarningDays() {
        return expirationWarningDays;
    }

    /**
     * Delegates to the feature set on each call rather than storing a flag, so it reports whatever
     * that object reports.
     */
    @Override
    public boolean hasFeatures() {
        return features.hasFeatures();
    }

    @Override
    public LiveUxLicenseFeatures getFeatures() {
        return features;
    }

    @Override
    public int hashCode() {
        // Folds all eight fields into one value with multiplier 29, seeded at 3. For example, a
        // supported license gives 29*3+1 = 88 after the first step, before the license number's
        // hash is folded in. It covers the same fields as equals.
        int hash = 3;
        hash = 29 * hash + (this.isSupported ? 1 : 0);
        hash = 29 * hash + Objects.hashCode(this.licenseNumber);
        hash = 29 * hash + (this.isTrial ? 1 : 0);
        hash = 29 * hash + Objects.hashCode(this.startDate);
        hash = 29 * hash + Objects.hashCode(this.expirationDate);
        hash = 29 * hash + Objects.hashCode(this.actualExpirationDate);
        hash = 29 * hash + Objects.hashCode(this.expirationWarningDays);
        hash = 29 * hash + Objects.hashCode(this.features);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass is never equal to an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LiveUxLicensePropertiesImpl other = (LiveUxLicensePropertiesImpl) obj;
        if (this.isSupported != other.isSupported) {
            return false;
        }
        if (!Objects.equals(this.licenseNumber, other.licenseNumber)) {
            return false;
        }
        if (this.isTrial != other.isTrial) {
            return false;
        }
        if (!Objects.equals(this.startDate, other.startDate)) {
            return false;
        }
        if (!Objects.equals(this.expirationDate, other.expirationDate)) {
            return false;
        }
        if (!Objects.equals(this.actualExpirationDate, other.actualExpirationDate)) {
            return false;
        }
        if (!Objects.equals(this.expirationWarningDays, other.expirationWarningDays)) {
            return false;
        }
        if (!Objects.equals(this.features, other.features)) {
            return false;
        }
        return true;
    }

    /**
     * Same field-by-field comparison as equals without actualExpirationDate, so two snapshots
     * differing only in that field compare true. hashCode still includes that field, so such pairs
     * can hash differently.
     */
    @Override
    public boolean equalsIgnoreActualExpirationDate(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LiveUxLicensePropertiesImpl other = (LiveUxLicensePropertiesImpl) obj;
        if (this.isSupported != other.isSupported) {
            return false;
        }
        if (!Objects.equals(this.licenseNumber, other.licenseNumber)) {
            return false;
        }
        if (this.isTrial != other.isTrial) {
            return false;
        }
        if (!Objects.equals(this.startDate, other.startDate)) {
            return false;
        }
        if (!Objects.equals(this.expirationDate, other.expirationDate)) {
            return false;
        }
        if (!Objects.equals(this.expirationWarningDays, other.expirationWarningDays)) {
            return false;
        }
        if (!Objects.equals(this.features, other.features)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Includes every field, with features rendered by its own toString.
        return getClass().getSimpleName() + "[isSupported=" + isSupported + ", licenseNumber= " + licenseNumber
                + ", isTrial=" + isTrial + ", startDate=" + startDate + ", expirationDate=" + expirationDate
                + ", actualExpirationDate=" + actualExpirationDate + ", expirationWarningDays=" + expirationWarningDays
                + ", features=" + features + "]";
    }

}
