/*
 * Holds the most recent license check result and tells two groups of listeners when it is
 * replaced. The constructor and setLicenseCheckResult both unpack a result into a
 * LicenseCheckEvent plus cached features, misc and UX properties, which the getters return
 * directly. setLicenseCheckResult then notifies every check listener, and notifies the
 * property-change listeners only when the features or misc properties differ from the previous
 * ones.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ServerLicensePropertiesService}
 */
@ThreadSafe
public class ServerLicensePropertiesServiceImpl implements ServerLicensePropertiesService {

	/**
	 * Cached from the current result so the getters need not unwrap the event; all three are
	 * overwritten on each setLicenseCheckResult call.
	 */
	private LicenseFeatures licenseFeatures;
	private LicenseMiscProperties licenseMiscProperties;
	private LiveUxLicenseProperties uxLicenseProperties;

	/**
	 * Check listeners hear every new result, while property-change listeners below hear only
	 * results whose features or misc properties changed.
	 */
	private final EventDispatcher<LicenseCheckListener> listeners;
	private final EventDispatcher<LicensePropertiesChangeListener> licensePropertiesChangeListeners;

	/**
	 * Keeps the source and result together, so getLicenseCheckResultSource and
	 * getLicenseCheckResult read them from the same event object.
	 */
	private volatile LicenseCheckEvent<?> licenseCheckEvent;

	/**
	 * The raw cast lets a wildcard-typed result go into the generic event constructor. No listener
	 * is notified here, and a null result is rejected by checkNull before any field is set.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ServerLicensePropertiesServiceImpl(final String source, final LicenseCheckResult<?> licenseCheckResult) {
		ValidationUtils.checkNull(licenseCheckResult);
		this.licenseCheckEvent = new LicenseCheckEvent(source, (LicenseCheckResult) licenseCheckResult);
		this.licenseFeatures = licenseCheckResult.getLicenseFeatures();
		this.licenseMiscProperties = licenseCheckResult.getLicenseMiscProperties();
		this.uxLicenseProperties = licenseCheckResult.getUxLicenseProperties();
		this.listeners = EventDispatcher.makeDispatcher(LicenseCheckListener.class);
		this.licensePropertiesChangeListeners = EventDispatcher.makeDispatcher(LicensePropertiesChangeListener.class);
	}

	@Override
	public <T extends Enum<T>> void addLicenseCheckListener(final LicenseCheckListener<T> licenseCheckListener) {
		ValidationUtils.checkNull(licenseCheckListener);
		this.listeners.addListener(licenseCheckListener);
	}

	@Override
	public <T extends Enum<T>> void removeLicenseCheckListener(final LicenseCheckListener<T> licenseCheckListener) {
		ValidationUtils.checkNull(licenseCheckListener);
		this.listeners.removeListener(licenseCheckListener);
	}

	@Override
	public String getLicenseCheckResultSource() {
		return this.licenseCheckEvent.getSource();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Enum<T>> LicenseCheckResult<T> getLicenseCheckResult() {
		// The caller picks T, and the cast is unchecked, so a wrong T surfaces only when the
		// result's enum values are used.
		return (LicenseCheckResult<T>) this.licenseCheckEvent.getLicenseCheckResult();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Enum<T>> void setLicenseCheckResult(final String source, final LicenseCheckResult<T> licenseCheckResult) {
		ValidationUtils.checkNull(licenseCheckResult);

		// Save the old license properties
		LicenseFeatures oldLicenseFeatures = this.licenseFeatures;
		// Only features and misc properties are kept for comparison, so a result that changes only
		// the UX properties fires no property-change event.
		LicenseMiscProperties oldLicenseMiscProperties = this.licenseMiscProperties;

		// Update the current values
		this.licenseCheckEvent = new LicenseCheckEvent<T>(source, licenseCheckResult);
		this.licenseFeatures = this.licenseCheckEvent.getLicenseCheckResult().getLicenseFeatures();
		this.licenseMiscProperties = this.licenseCheckEvent.getLicenseCheckResult().getLicenseMiscProperties();
		this.uxLicenseProperties = this.licenseCheckEvent.getLicenseCheckResult().getUxLicenseProperties();

		// Trigger a license check event
		final LicenseCheckListener<T> dispatchingProxy = (LicenseCheckListener<T>) this.listeners.getDispatchingProxy();
		// Fires on every call, even when the new result equals the old one, and it fires before
		// the change check below.
		dispatchingProxy.licenseCheckEvent((LicenseCheckEvent<T>) this.licenseCheckEvent);

		// Trigger a license property change event if needed
		if (!oldLicenseFeatures.equals(this.licenseFeatures) || !oldLicenseMiscProperties.equals(this.licenseMiscProperties)) {
			// For example, equal features but different misc properties (by their equals methods)
			// still fire, passing both the old and new values of each pair.
			this.licensePropertiesChangeListeners.getDispatchingProxy().licensePropertiesChanged(oldLicenseFeatures, this.licenseFeatures, oldLicenseMiscProperties, this.licenseMiscProperties);
		}
	}

	@Override
	public LicenseFeatures getLicenseFeatures() {
		return this.licenseFeatures;
	}

	@Override
	public LicenseMiscProperties getMiscProperties() {
		return this.licenseMiscProperties;
	}

	@Override
	public LiveUxLicenseProperties getLiveUxLicenseProperties() {
		return this.uxLicenseProperties;
	}

	@Override
	public void addListener(final LicensePropertiesChangeListener listener) {
		this.licensePropertiesChangeListeners.addListener(listener);
	}

	@Override
	public void removeListener(final LicensePropertiesChangeListener listener) {
		this.licensePropertiesChangeListeners.removeListener(listener);
	}
}
