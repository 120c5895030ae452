/*
 * Optional settings for one network interface: service provider, input and output capacity, WAN
 * and xCon flags, label, raw tag string, address and subnet mask. Every field is a boxed or
 * reference type, so an unset value stays null. BulkInterfaceConfigurationRequest extends this
 * class to attach the settings to a named interface on a device.
 */
package com.melritix.lanet.server.rest.requests.device;

public class InterfaceConfigurationRequest {
    private String serviceProvider;
    /**
     * Capacities are Long values with no unit conversion or range check in this class.
     */
    private Long inputCapacity;
    private Long outputCapacity;
    private Boolean wan;
    private Boolean xCon;
    private String label;
    private String stringTags;
    /**
     * The address and subnet mask are kept as strings. Nothing here validates or combines them.
     */
    private String address;
    private String subnetMask;

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public Long getInputCapacity() {
        return inputCapacity;
    }

    public void setInputCapacity(Long inputCapacity) {
        this.inputCapacity = inputCapacity;
    }

    public Long getOutputCapacity() {
        return outputCapacity;
    }

    public void setOutputCapacity(Long outputCapacity) {
        this.outputCapacity = outputCapacity;
    }

    public Boolean getWan() {
        return wan;
    }

    public void setWan(Boolean wan) {
        this.wan = wan;
    }

    public Boolean getXCon() {
        return xCon;
    }

    public void setXCon(Boolean xCon) {
        this.xCon = xCon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getStringTags() {
        return stringTags;
    }

    public void setStringTags(String stringTags) {
        this.stringTags = stringTags;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

}
