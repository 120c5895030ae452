package com.melritix.lanet.commons.core.license;

/**
 * Gives access to a license's feature set and its miscellaneous properties.
 */
public interface LicensePropertiesSet {

	LicenseFeatures getLicenseFeatures();

	LicenseMiscProperties getMiscProperties();
}
