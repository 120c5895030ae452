package com.melritix.lanet.server.core.license;

/**
 * Reports the stored per-day maximum device counts. Parameters are in the order key, token, MAC,
 * URL.
 */
public interface LicenseDeviceCountManager {
		
	/**
	 * Method to send device usage data in the form of json to the SLM
	 * 
	 * @param		licenseKey						license number
	 * @param		mac								MAC address of current machine
	 * @param		token							token associated with the license
	 * @param		messageUrl			            URL for posting license device usage
	 * 
	 * @return		if post was successful 
	 */
	public boolean sendDeviceCountToSlm(final String licenseKey, String token, String mac, String messageUrl);
	
}
