/*
 * Turns raw engine-ID bytes into a response holding their hex text; the constructor is private, so
 * fromBytes is the only way to build one.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import org.apache.commons.codec.binary.Hex;

public class LocalEngineIdResponse {
	@JsonProperty("localEngineIdHexString")
	private String localEngineIdHexString;

	private LocalEngineIdResponse(String localEngineIdString) {
		ValidationUtils.checkNull(localEngineIdString);
		localEngineIdHexString = localEngineIdString;
	}

	public static LocalEngineIdResponse fromBytes(byte[] localEngineIdBytes) {
		ValidationUtils.checkNull(localEngineIdBytes);
		// Hex.encodeHex gives two lowercase characters per byte, so bytes 0x0A, 0xFF become
		// "0aff", and an empty array gives an empty string.
		char[] hexChars = Hex.encodeHex(localEngineIdBytes);
		String hexString = new String(hexChars);
		return new LocalEngineIdResponse(hexString);
	}
}
