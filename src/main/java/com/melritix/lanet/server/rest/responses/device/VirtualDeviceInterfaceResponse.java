/*
 * Copies one virtual device interface resource into read-only, mostly string-valued fields for a
 * REST response. All fields are set once in the constructor and exposed only through getters.
 * Numbers become text and addresses are formatted, while absent values stay null.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.server.rest.resources.VirtualDeviceInterfaceResource;

import java.util.List;

public class VirtualDeviceInterfaceResponse {

    private String ifIndex;
    private String name;
    private String address;
    private String subnetMask;
    private String description;
    private String serviceProvider;
    private String inputCapacity;
    private String outputCapacity;
    private boolean wan;
    private boolean xCon;
    private String label;
    private List<String> tags;

    public VirtualDeviceInterfaceResponse(VirtualDeviceInterfaceResource interfaceResource) {
        // The resource is passed through ValidationUtils.checkNull before any of its getters are
        // called.
        ValidationUtils.checkNull(interfaceResource);

        // The index is converted without a null check, unlike the capacities below. String.valueOf
        // always returns a string, so this field is never null.
        this.ifIndex = String.valueOf(interfaceResource.getIfIndex());
        this.name = interfaceResource.getName();
        this.address = interfaceResource.getIpAddress() != null ? interfaceResource.getIpAddress().format() : null;
        this.subnetMask = interfaceResource.getSubnetMask() != null ? interfaceResource.getSubnetMask().format() : null;
        this.description = interfaceResource.getDescription();
        this.serviceProvider = interfaceResource.getServiceProvider();
        // Capacities are checked for null first. Without the check, String.valueOf would turn an
        // absent capacity into the text "null"; with it, the field stays null.
        this.inputCapacity = interfaceResource.getInputCapacity() != null ? String.valueOf(interfaceResource.getInputCapacity()) : null;
        this.outputCapacity = interfaceResource.getOutputCapacity() != null ? String.valueOf(interfaceResource.getOutputCapacity()) : null;
        // Same mapping as the interface configuration response: STANDARD sets wan, XCON sets xCon,
        // and anything else leaves both false.
        this.wan = interfaceResource.getWanType() == WanType.STANDARD;
        this.xCon = interfaceResource.getWanType() == WanType.XCON;
        this.label = interfaceResource.getLabel();
        this.tags = interfaceResource.getTags();
    }

    public String getIfIndex() {
        return ifIndex;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getDescription() {
        return description;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public String getInputCapacity() {
        return inputCapacity;
    }

    public String getOutputCapacity() {
        return outputCapacity;
    }

    public boolean getWan() {
        return wan;
    }

    public boolean getXCon() {
        return xCon;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getTags() {
        return tags;
    }

}
