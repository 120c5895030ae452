/*
 * Holds a sender's address and display name for the mailer config response, filled either from two
 * raw strings or from an Address object.
 */
package com.melritix.lanet.server.rest.responses.emailer;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.Address;

public class SenderAddressResponse {
    private final String address;
    private final String name;

    /**
     * Neither value is checked here, so either string may be null.
     */
    public SenderAddressResponse(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /**
     * Copies both fields out of the Address after passing it to checkNull; the Address itself is
     * not kept.
     */
    public SenderAddressResponse(Address address) {
        ValidationUtils.checkNull(address);
        this.address = address.getAddress();
        this.name = address.getName();
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
