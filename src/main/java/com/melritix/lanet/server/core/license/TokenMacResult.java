/*
 * Pairs an SLM access token with a MAC address in one holder whose two final fields are set once
 * by the constructor and only read afterwards.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.lanet.server.rest.responses.SlmAccessToken;

import net.jcip.annotations.Immutable;

@Immutable
public class TokenMacResult {
	private final SlmAccessToken accessTokenInfo;
	private final String macAddress;

	public TokenMacResult(final SlmAccessToken accessTokenInfo, final String macAddress) {
		this.accessTokenInfo = accessTokenInfo;
		this.macAddress = macAddress;
	}

	public SlmAccessToken getAccessTokenInfo() {
		return this.accessTokenInfo;
	}

	public String getMacAddress() {
		return this.macAddress;
	}
}
