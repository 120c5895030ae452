/*
 * XML form of an association limited to listed devices. Serials are stored as strings inside a
 * deviceSerials wrapper, one deviceSerial element each. Both constructors copy into the field's
 * own list, which starts non-null.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class SpecificDevicesOidAssociationXml extends OidAssociationXml {
    @XmlElementWrapper(name = "deviceSerials")
    @XmlElement(name = "deviceSerial")
    private List<String> deviceSerials = new ArrayList<>();

    // For JAXB
    public SpecificDevicesOidAssociationXml () {
        // The JAXB path starts with an empty list, which unmarshalling then fills.
        this(Collections.emptyList());
    }

    SpecificDevicesOidAssociationXml(final List<String> deviceSerials) {
        super(OidAssociationType.SPECIFIC_DEVICES);

        ValidationUtils.checkNull(deviceSerials);
        // Copies the caller's serials, so later changes to the caller's list do not affect this
        // object.
        this.deviceSerials.addAll(deviceSerials);
    }

    /**
     * Returns the live list, so a caller that changes it changes this object.
     */
    public List<String> getDeviceSerials() {
        return deviceSerials;
    }

    public void setDeviceSerials(final List<String> deviceSerials) {
        // Null or empty input is ignored and the current serials stay, so this setter cannot empty
        // a list that already has serials.
        if (deviceSerials == null || deviceSerials.isEmpty()) {
            return;
        }

        this.deviceSerials.clear();
        this.deviceSerials.addAll(deviceSerials);
    }
}
