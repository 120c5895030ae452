/*
 * Turns one virtual device interface, sent as a request body, into a
 * VirtualDeviceInterfaceResource. Jackson fills the string-typed fields through the setters. The
 * static toVirtualDeviceInterfaceResource then checks and parses them. Name and ifIndex are
 * required, and address and subnet mask must come as a pair. The WAN and XCon flags choose a
 * single WanType, capacities are parsed as longs, and comma-delimited tags become a list. A
 * WAN/XCon conflict throws InvalidChangeException, and an unpaired address or mask throws
 * IllegalArgumentException.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.server.rest.requests.RequestValidationUtils;
import com.melritix.lanet.server.rest.resources.VirtualDeviceInterfaceResource;

import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields from a
 * client do no harm.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualDeviceInterfaceRequest {

    /**
     * Kept as text; toVirtualDeviceInterfaceResource parses it and has separate messages for null,
     * empty, non-integer and negative values.
     */
    private String ifIndex;
    private String name;
    private String address; // ip address
    private String subnetMask; // subnet associated to the ip address
    private String description;
    private String serviceProvider;
    /**
     * Both capacities stay as text until conversion, where each is parsed to a Long that may be
     * null.
     */
    private String inputCapacity;
    private String outputCapacity;
    /**
     * Boxed so an absent flag stays null; null counts as false during conversion, and wan and xCon
     * both true is rejected.
     */
    private Boolean wan;
    private Boolean xCon;
    private String label;
    /**
     * A comma-delimited list of tags; when null, the resource gets a null tag list rather than an
     * empty one.
     */
    private String stringTags;

    public void setIfIndex(final String ifIndex) {
        this.ifIndex = ifIndex;
    }

    public String getIfIndex() {
        return ifIndex;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setSubnetMask(final String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setServiceProvider(final String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setInputCapacity(final String inputCapacity) {
        this.inputCapacity = inputCapacity;
    }

    public String getInputCapacity() {
        return inputCapacity;
    }

    public void setOutputCapacity(final String outputCapacity) {
        this.outputCapacity = outputCapacity;
    }

    public String getOutputCapacity() {
        return outputCapacity;
    }

    public void setWan(final Boolean wan) {
        this.wan = wan;
    }

    public Boolean getWan() {
        return wan;
    }

    public void setXCon(final Boolean xCon) {
        this.xCon = xCon;
    }

    public Boolean getXCon() {
        return xCon;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setStringTags(final String stringTags) {
        this.stringTags = stringTags;
    }

    public String getStringTags() {
        return stringTags;
    }

    /**
     * Validates the request and builds the resource. systemName is checked for null and otherwise
     * appears only in error messages; it is never passed to the resource.
     */
    public static VirtualDeviceInterfaceResource toVirtualDeviceInterfaceResource(final String systemName, final VirtualDeviceInterfaceRequest request) throws InvalidChangeException {
        ValidationUtils.checkNull(systemName, "systemName cannot be null");
        ValidationUtils.checkNull(request, "request cannot be null");

        // The name is checked for null before the empty-string check, so each case gets its own
        // message.
        ValidationUtils.checkNull(request.getName(), "interface name cannot be null");
        ValidationUtils.checkEmptyString(request.getName(), "interface name cannot be an empty string");

        // All four messages are formatted before the call, even when the value is valid. The
        // parsed int is then used in the messages below.
        int ifIndex = RequestValidationUtils.getInterfaceIndexFromString(request.getIfIndex(), String.format("ifIndex cannot be null on device %s", systemName),
            String.format("ifIndex cannot be an empty string on device %s", systemName),
            String.format("ifIndex %s is not a valid integer on device %s", request.getIfIndex(), systemName),
            String.format("ifIndex %s on device %s cannot be a negative value", request.getIfIndex(), systemName));


        // A null result from either parse is treated below as an absent value, which the pairing
        // check then tests.
        final Ipv4Address ipAddress = RequestValidationUtils.getIpv4AddressFromStringOrNull(request.getAddress(), String.format("Unable to parse address value for ifIndex %s on device %s: %s", ifIndex, systemName, request.getAddress()));
        final Ipv4Address subnetMask = RequestValidationUtils.getIpv4AddressFromStringOrNull(request.getSubnetMask(), String.format("Unable to parse subnet mask value for ifIndex %s on device %s: %s", ifIndex, systemName, request.getSubnetMask()));

        Boolean isWan = request.getWan();
        Boolean isXCon = request.getXCon();
        // The default when neither flag is true. For example, wan=null and xCon=false gives NONE.
        WanType wanType = WanType.NONE;

        // if both set with true, its an error.
        if (isWan != null && isXCon != null && isWan.booleanValue() && isXCon.booleanValue()) {
            throw new InvalidChangeException("Cannot assign both WAN and XCon tags to an interface.");
        } else {
            // Traced cases: wan=true with xCon null or false gives STANDARD; wan=false or null
            // with xCon=true gives XCON.
            if (isWan != null && isWan.booleanValue()) {
                wanType = WanType.STANDARD;
            } else if (isXCon != null && isXCon.booleanValue()) {
                wanType = WanType.XCON;
            }
        }

        // Address and mask must both be present or both be absent; an address without a mask, or
        // the reverse, fails here.
        if (ipAddress != null && subnetMask == null) {
            throw new IllegalArgumentException(String.format("Missing subnet mask value for IP address %s on device %s", ipAddress.format(), systemName));
        } else if (ipAddress == null && subnetMask != null) {
            throw new IllegalArgumentException(String.format("Missing IP address value for subnet mask %s on device %s", subnetMask.format(), systemName));
        }

        final Long inputCapacity = RequestValidationUtils.getLongFromStringOrNull(request.getInputCapacity(), String.format("Unable to parse input capacity value for ifIndex %s on device %s: %s", ifIndex, systemName, request.getInputCapacity()));
        final Long outputCapacity = RequestValidationUtils.getLongFromStringOrNull(request.getOutputCapacity(), String.format("Unable to parse output capacity value for ifIndex %s on device %s: %s", ifIndex, systemName, request.getOutputCapacity()));
        // The tag string is split only when present, so null passes through as a null list.
        final List<String> tags = (request.getStringTags() != null) ? StringUtils.getStringListFromCommaDelimitedString(request.getStringTags()) : null;

        // request.getName() is passed for two consecutive parameters of the resource constructor.
        return new VirtualDeviceInterfaceResource(
            ifIndex,
            request.getName(),
            request.getName(),
            ipAddress,
            subnetMask,
            request.getDescription(),
            wanType,
            request.getServiceProvider(),
            inputCapacity,
            outputCapacity,
            request.getLabel(),
            tags
        );
    }
}
