/*
 * Reports a single device-level error, lists of validation and configuration errors, and whether
 * any errors exist.
 */
package com.melritix.lanet.commons.core.device;

import java.util.List;

public interface DeviceConfigurationStatus {
	public Throwable getDeviceError();

	public List<Throwable> getValidationErrors();

	public List<Throwable> getConfigurationErrors();

	public boolean hasErrors();
}
