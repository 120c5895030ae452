/*
 * Holds string constants naming formatting types for report recordset fields; instances cannot be
 * created.
 */
package com.melritix.lanet.server.rest.reports.parsers;

public class RestReportRecordsetFormattingTypes {
	public static final String SITE_NAME = "SiteName";
	public static final String SERVICE_PROVIDER = "ServiceProvider";
	public static final String URL = "Url";

	private RestReportRecordsetFormattingTypes() {}
}
