/*
 * Each method returns void and takes an AsyncCallback typed to the value it yields, either
 * LicenseFeatures or LicenseMiscProperties.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;

public interface LicensePropertiesServiceAsync
{
	void getLicenseFeatures(AsyncCallback<LicenseFeatures> callback);

	void getMiscProperties(AsyncCallback<LicenseMiscProperties> callback);
}
