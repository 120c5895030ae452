/*
 * Turns one InterfaceCliPropertiesResource into the JSON shape of an interface. The top level
 * holds the name and the NBAR, NetFlow and selection flags. Address, subnet mask, description and
 * the NetFlow-support, CEF, NBAR-support and trunking flags are grouped under a nested
 * "attributes" object. Every value is read once in the constructor into final fields, so the
 * object does not change after construction.
 */
package com.melritix.lanet.server.rest.responses.cli;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.rest.resources.InterfaceCliPropertiesResource;

import net.jcip.annotations.Immutable;

@Immutable
public class InterfaceCliPropertiesResponse {

    private final String name;
    private final boolean nbarEnabled;
    private final boolean netflowEnabled;
    private final boolean isSelected;
    private final Attributes attributes;

    public InterfaceCliPropertiesResponse(InterfaceCliPropertiesResource resource) {
        this.name = resource.getName();
        this.nbarEnabled = resource.getNbarEnabled();
        this.netflowEnabled = resource.getNetflowEnabled();
        this.isSelected = resource.getIsSelected();
        // The seven attribute values are passed by position. Their order must match the Attributes
        // constructor, because swapping any of the four trailing booleans still compiles but
        // mislabels the output.
        this.attributes = new Attributes(
            resource.getAddress(),
            resource.getSubnetMask(),
            resource.getDescription(),
            resource.getIsNetflowSupported(),
            resource.getIsCefEnabled(),
            resource.getIsNbarSupported(),
            resource.getIsTrunking()
        );
    }

    @JsonProperty(value = "name")
    public String getName() {
        return this.name;
    }

    /**
     * Jackson would derive "nbarEnabled" from an isNbarEnabled() getter. The explicit name keeps
     * the "is" prefix in the JSON key, and the same holds for the next two flags.
     */
    @JsonProperty(value = "isNbarEnabled")
    public boolean isNbarEnabled() {
        return this.nbarEnabled;
    }

    @JsonProperty(value = "isNetflowEnabled")
    public boolean isNetflowEnabled() {
        return this.netflowEnabled;
    }

    @JsonProperty(value = "isSelected")
    public boolean isSelected() {
        return this.isSelected;
    }

    @JsonProperty(value = "attributes")
    public Attributes getAttributes() {
        return this.attributes;
    }

    /**
     * Nested value holder for the "attributes" object. It has no JsonProperty annotations, so its
     * keys come from the getter names, such as "address" and "isTrunking". ALWAYS keeps a null
     * address, mask or description in the output as null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private static class Attributes {

        private final Ipv4Address address;
        private final Ipv4Address subnetMask;
        private final String description;
        private final boolean isNetflowSupported;
        private final boolean isCefEnabled;
        private final boolean isNbarSupported;
        private final boolean isTrunking;

        /**
         * The constructor is private, so only the enclosing class can create an Attributes.
         */
        private Attributes(Ipv4Address address, Ipv4Address subnetMask, String description, boolean isNetflowSupported,
                          boolean isCefEnabled, boolean isNbarSupported, boolean isTrunking) {
            this.address = address;
            this.subnetMask = subnetMask;
            this.description = description;
            this.isNetflowSupported = isNetflowSupported;
            this.isCefEnabled = isCefEnabled;
            this.isNbarSupported = isNbarSupported;
            this.isTrunking = isTrunking;
        }

        public Ipv4Address getAddress() {
            return address;
        }

        public Ipv4Address getSubnetMask() {
            return subnetMask;
        }

        public String getDescription() {
            return description;
        }

        public boolean getIsNetflowSupported() {
            return isNetflowSupported;
        }

        public boolean getIsCefEnabled() {
            return isCefEnabled;
        }

        public boolean getIsNbarSupported() {
            return isNbarSupported;
        }

        public boolean getIsTrunking() {
            return isTrunking;
        }
    }

}
