/*
 * Immutable, serializable bundle of login policy values: a login-attempt count, three durations
 * and three flags. The default constructor fills fixed defaults, the full constructor takes every
 * value unchecked, and the one setter returns a modified copy. equals and hashCode both cover all
 * seven fields, so two settings objects with equal values compare and hash alike.
 */
package com.melritix.lanet.commons.core.user;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class LoginSettings implements Serializable {
    /**
     * One minute in milliseconds, 1000 * 60 = 60000. ONE_HOUR = 3600000 and ONE_DAY = 86400000
     * follow by multiplication, all within long range.
     */
    public static final long ONE_MIN = 1000 * 60;
    public static final long ONE_HOUR = ONE_MIN * 60;
    public static final long ONE_DAY = ONE_HOUR * 24;

    private final int allowedNumberOfLoginAttempts;
    private final long failedPasswordRestrictionPeriod;
    private final long passwordChangeRestrictionPeriod;
    private final long passwordLifetime;
    private final boolean showLoginResults;
    private final boolean showLoginBanner;
    private final boolean ldapAuthenticationEnabled;

    public LoginSettings() {
        this.allowedNumberOfLoginAttempts = 100;
        // The default durations are stored as negative values: -3600000 here and -86400000 for the
        // change restriction.
        this.failedPasswordRestrictionPeriod = -ONE_HOUR;
        this.passwordChangeRestrictionPeriod = -ONE_DAY;
        // -60 is an int but ONE_DAY is a long, so the product is computed in long: -60 * 86400000
        // = -5184000000, which would not fit in an int.
        this.passwordLifetime = -60 * ONE_DAY;
        this.showLoginResults = false;
        this.showLoginBanner = false;
        this.ldapAuthenticationEnabled = false;
    }

    /**
     * Stores every argument as given with no range checks, so zero or negative counts and
     * durations are kept.
     */
    public LoginSettings(int allowedNumberOfLoginAttempts, long failedPasswordRestrictionPeriod,
                         long passwordChangeRestrictionPeriod, long passwordLifetime, boolean showLoginResults,
                         boolean showLoginBanner, boolean ldapAuthentication) {
        this.allowedNumberOfLoginAttempts = allowedNumberOfLoginAttempts;
        this.failedPasswordRestrictionPeriod = failedPasswordRestrictionPeriod;
        this.passwordChangeRestrictionPeriod = passwordChangeRestrictionPeriod;
        this.passwordLifetime = passwordLifetime;
        this.showLoginResults = showLoginResults;
        this.showLoginBanner = showLoginBanner;
        this.ldapAuthenticationEnabled = ldapAuthentication;
    }

    public int getAllowedNumberOfLoginAttempts() {
        return allowedNumberOfLoginAttempts;
    }

    public long getFailedPasswordRestrictionPeriod() {
        return failedPasswordRestrictionPeriod;
    }

    public long getPasswordChangeRestrictionPeriod() {
        return passwordChangeRestrictionPeriod;
    }

    public long getPasswordLifetime() {
        return passwordLifetime;
    }

    public boolean isShowLoginResults() {
        return showLoginResults;
    }

    public boolean isShowLoginBanner() {
        return showLoginBanner;
    }

    public boolean isLdapAuthenticationEnabled() {
        return ldapAuthenticationEnabled;
    }

    /**
     * Despite the setter name, this leaves the object unchanged and returns a new LoginSettings
     * with only the LDAP flag replaced; callers must use the returned value.
     */
    public LoginSettings setLdapAuthenticationEnabled(boolean ldapAuthenticationEnabled) {
        return new LoginSettings(allowedNumberOfLoginAttempts, failedPasswordRestrictionPeriod, passwordChangeRestrictionPeriod,
                passwordLifetime, showLoginResults, showLoginBanner, ldapAuthenticationEnabled);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; the class is final, so no
        // subclass can break symmetry.
        if (obj instanceof LoginSettings) {
            LoginSettings testObj = (LoginSettings) obj;
            return (this.allowedNumberOfLoginAttempts == testObj.allowedNumberOfLoginAttempts
                    && this.failedPasswordRestrictionPeriod == testObj.failedPasswordRestrictionPeriod
                    && this.passwordChangeRestrictionPeriod == testObj.passwordChangeRestrictionPeriod
                    && this.passwordLifetime == testObj.passwordLifetime
                    && this.showLoginResults == testObj.showLoginResults
                    && this.showLoginBanner == testObj.showLoginBanner
                    && this.ldapAuthenticationEnabled == testObj.ldapAuthenticationEnabled);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Starts from seed 5 and folds in each field with multiplier 97, over the same seven
        // fields equals compares.
        int hash = 5;
        hash = 97 * hash + this.allowedNumberOfLoginAttempts;
        // XORs the high 32 bits into the low 32 bits before the int cast, so durations that differ
        // only above bit 31 still change the hash.
        hash = 97 * hash + (int) (this.failedPasswordRestrictionPeriod ^ (this.failedPasswordRestrictionPeriod >>> 32));
        hash = 97 * hash + (int) (this.passwordChangeRestrictionPeriod ^ (this.passwordChangeRestrictionPeriod >>> 32));
        hash = 97 * hash + (int) (this.passwordLifetime ^ (this.passwordLifetime >>> 32));
        // Each boolean adds 1 when true and 0 when false.
        hash = 97 * hash + (this.showLoginResults ? 1 : 0);
        hash = 97 * hash + (this.showLoginBanner ? 1 : 0);
        hash = 97 * hash + (this.ldapAuthenticationEnabled ? 1 : 0);
        return hash;
    }
}
