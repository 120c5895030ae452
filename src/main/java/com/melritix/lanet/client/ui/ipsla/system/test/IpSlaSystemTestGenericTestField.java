/*
 * Names four generic test fields: video profile, ToS, name server and destination strings.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

public enum IpSlaSystemTestGenericTestField {
	VIDEO_PROFILE,
	TOS,
	NAME_SERVER_STRING,
	DESTINATION_STRING;
}
