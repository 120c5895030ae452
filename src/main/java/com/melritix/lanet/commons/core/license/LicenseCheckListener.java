package com.melritix.lanet.commons.core.license;

/**
 * Notification service for a license check operation.
 */
public interface LicenseCheckListener<T extends Enum<T>> {

    /**
     * Called to notify listeners of a license check event.
     *
     * @param licenseCheckEvent
     *            the event that occurred
     */
    void licenseCheckEvent(LicenseCheckEvent<T> licenseCheckEvent);
}
