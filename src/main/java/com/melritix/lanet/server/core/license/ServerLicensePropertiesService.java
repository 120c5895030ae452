package com.melritix.lanet.server.core.license;

import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import net.jcip.annotations.ThreadSafe;

/**
 * Container for all registered license properties.
 */
@ThreadSafe
public interface ServerLicensePropertiesService extends LicensePropertiesService {

    /**
     * Adds a license state change listener.
     *
     * @param listener The listener to add.
     */
    <T extends Enum<T>> void addLicenseCheckListener(LicenseCheckListener<T> listener);

    /**
     * Removes a license state change listener.
     *
     * @param listener The listener to remove.
     */
    <T extends Enum<T>> void removeLicenseCheckListener(LicenseCheckListener<T> listener);

    /**
     * Returns the name of the source of the most recent license check event.
     *
     * @return source
     */
    String getLicenseCheckResultSource();

    /**
     * Returns the most recent valid license check result.
     *
     * @return The license check result.
     */
    <T extends Enum<T>> LicenseCheckResult<T> getLicenseCheckResult();

    /**
     * Sets the most recent valid license check result.
     *
     * @param source Name of the source, as given by the <code>LicenseCheckListener</code> that receives a
     * <code>LicenseCheckEvent</code>.
     * @param licenseCheckResult The license check result.
     */
    <T extends Enum<T>> void setLicenseCheckResult(String source, LicenseCheckResult<T> licenseCheckResult);

    /**
     * Retrieves LiveUX license properties. This is separate from {@link com.melritix.lanet.commons.core.license.LicenseCheckResult}.
     *
     * @return The license properties.
     */
    LiveUxLicenseProperties getLiveUxLicenseProperties();

    /**
     * This registers a LicensePropertiesChangeListener, which is a different type from the
     * LicenseCheckListener taken by addLicenseCheckListener. Registering one here does not
     * register it for license check events.
     */
    void addListener(LicensePropertiesChangeListener licensePropertiesChangeListener);

    /**
     * This is the counterpart of addListener. Pass the same LicensePropertiesChangeListener
     * instance that was added.
     */
    void removeListener(LicensePropertiesChangeListener licensePropertiesChangeListener);

}
