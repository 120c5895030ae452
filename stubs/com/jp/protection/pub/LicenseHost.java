// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// The host that holds the licence read by its reader, the settings storages and the listeners.
package com.jp.protection.pub;

import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class LicenseHost {

    public static final String PROPERTY_PREVIOUS_EXPIRATION_DATE = "Previous Expiration Date";
    public static final String PROPERTY_ALREADY_EXPIRED = "Already Expired";
    /** The state setLicenseState records for a licence found invalid. */
    public static final int LICENSE_STATE_INVALID = 4;

    private final LicenseReader licenseReader;
    private final List<LicenseHostListener> listeners = new ArrayList<>();
    private final List<SecretStorage> secretStorages = new ArrayList<>();
    private final Map<License, Integer> licenseStates = new IdentityHashMap<>();
    private LicenseAcceptanceDelegate licenseAcceptanceDelegate;
    private boolean licenseAccepted;

    public LicenseHost(LicenseReader licenseReader, LicenseHostListener listener) {
        this.licenseReader = licenseReader;
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public LicenseReader getLicenseReader() {
        return licenseReader;
    }

    public License getLicense() {
        return licenseReader.getLicense();
    }

    public List<SecretStorage> getSecretStorages() {
        return secretStorages;
    }

    public void addSecretStorage(SecretStorage storage) {
        secretStorages.add(storage);
    }

    /** Written to every storage, so each one can later answer for it. */
    public void saveSecretStorageProperty(String name, String value) {
        for (SecretStorage storage : secretStorages) {
            storage.setProperty(name, value);
        }
    }

    /** The value of the first storage that holds one, else the default. */
    public String loadSecretStorageProperty(String name, String defaultValue) {
        for (SecretStorage storage : secretStorages) {
            String value = storage.getProperty(name);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Reads a date stored as epoch milliseconds, from the first storage holding it or, with
     * allStorages, from each; of several dates the earliest or else the latest is returned.
     */
    public Date loadSecretStorageDateProperty(String name, boolean allStorages, Date defaultValue, boolean earliest) {
        Date result = null;
        for (SecretStorage storage : secretStorages) {
            String value = storage.getProperty(name);
            if (value == null || !value.trim().matches("-?\\d+")) {
                continue;
            }
            Date date = new Date(Long.parseLong(value.trim()));
            if (result == null || (earliest ? date.before(result) : date.after(result))) {
                result = date;
            }
            if (!allStorages) {
                break;
            }
        }
        return result == null ? defaultValue : result;
    }

    public LicenseAcceptanceDelegate getLicenseAcceptanceDelegate() {
        return licenseAcceptanceDelegate;
    }

    public void setLicenseAcceptanceDelegate(LicenseAcceptanceDelegate licenseAcceptanceDelegate) {
        this.licenseAcceptanceDelegate = licenseAcceptanceDelegate;
    }

    public boolean isLicenseAccepted() {
        return licenseAccepted;
    }

    public void setLicenseAccepted(boolean licenseAccepted) {
        this.licenseAccepted = licenseAccepted;
    }

    protected void fireLicenseInvalid(LicenseHost source, License license) {
        for (LicenseHostListener listener : listeners) {
            listener.licenseInvalid(source, license);
        }
    }

    protected void setLicenseState(LicenseImpl license, int state) {
        licenseStates.put(license, state);
    }

    public Integer getLicenseState(License license) {
        return licenseStates.get(license);
    }

    /** The licence's expiration, moved earlier by its grace period when asked; null without a licence. */
    public Date getLicenseExpirationDate(boolean useGracePeriod) {
        License license = getLicense();
        if (license == null) {
            return null;
        }
        long expiration = license.getLicenseExpirationDate().getTime();
        return new Date(useGracePeriod ? expiration - license.getGracePeriod() * 86_400_000L : expiration);
    }
}
