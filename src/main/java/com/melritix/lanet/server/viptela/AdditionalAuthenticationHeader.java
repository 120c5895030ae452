/*
 * Holds one named header for vManage authentication and renders its value for sending.
 * getHeaderValue returns the stored characters unchanged when the base64 flag is set and otherwise
 * Base64-encodes their bytes. The SP factory sets the flag, so its value must already be encoded,
 * while the ERP factory clears it so the raw value is encoded on each call. from builds a new
 * instance with the same name, the same value array and the same flag.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;

import java.util.Base64;

import net.jcip.annotations.Immutable;

/**
 * Represents an additional header required for vManage authentication.
 * One header might be specified for SP authentication or for ERP authentication.
 */
@Immutable
public class AdditionalAuthenticationHeader {
    public static final String SP_AUTH = "X-SP-Authorization";
    public static final String ERP_AUTH = "X-ERP-Authorization";

    private final String name;
    private final char[] value;
    private final boolean base64; // denotes whether the value is already encoded or not

    public AdditionalAuthenticationHeader(String name, char[] value, boolean base64) {
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(value);
        this.name = name;
        this.value = value;
        this.base64 = base64;
    }

    public static AdditionalAuthenticationHeader newSpInstance(char[] value) {
        return new AdditionalAuthenticationHeader(SP_AUTH, value, true);
    }

    public static AdditionalAuthenticationHeader newErpInstance(char[] value) {
        return new AdditionalAuthenticationHeader(ERP_AUTH, value, false);
    }

    public static AdditionalAuthenticationHeader from(AdditionalAuthenticationHeader header) {
        ValidationUtils.checkNull(header);
        return new AdditionalAuthenticationHeader(header.getName(),
                header.getValue(), header.isBase64());
    }

    public String getName() {
        return name;
    }

    public char[] getValue() {
        return value;
    }

    public boolean isBase64() {
        return base64;
    }

    public String getHeaderValue() {
        String valueString = new String(value);
        // Example: value "ab" with the flag false yields "YWI="; String.getBytes uses the platform
        // default charset, so non-ASCII characters encode according to it.
        return base64 ? valueString : Base64.getEncoder().encodeToString(valueString.getBytes());
    }
}
