/*
 * Parses an IPv4 address from the query, checking the text with Ipv4Address's string validator
 * before constructing it, and formats it back with format().
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

public class IpAddressParameter extends QueryParameter<String, Ipv4Address> {

    public IpAddressParameter(String inputParameter, Ipv4Address defaultIpAddress) {
	    super(inputParameter, defaultIpAddress);
    }

    @Override
    protected String convertToInputType(Ipv4Address validatedParameter) {
        return validatedParameter == null ? null : validatedParameter.format();
    }

    @Override
    protected Ipv4Address convertToOutputType(String inputParameter) {
        if (inputParameter == null) {
            return null;
        } else if (Ipv4Address.getStringValidator().validate(inputParameter)) {
            return new Ipv4Address(inputParameter);
        } else {
            return null;
        }
    }

    @Override
    protected boolean isValid(Ipv4Address validatedParameter) {
        // Returns true for every value, including null.
        return true;
    }

    @Override
    public String getDisplayValue() {
        // Shows the input string from getValidatedInputParameter, not format() of the parsed
        // address.
        return isValid() ? getValidatedInputParameter() : null;
    }
}
