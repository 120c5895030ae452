/*
 * JAXB element for SNMP trap courier options: a list of recipients inside a recipients wrapper.
 * The element name depends on each recipient's class, snmpv2Recipient for the V2 element and
 * snmpv3Recipient for the V3 element. When reading, that name decides which subclass is created.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "snmpTrapCourierOptions")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class SnmpTrapCourierOptionsXmlElement extends AlertCourierOptionsXmlElement {

    @XmlElementWrapper(name = "recipients")
    @XmlElements({
            @XmlElement(name = "snmpv2Recipient", type = SnmpV2ConnectionInfoXmlElement.class),
            @XmlElement(name = "snmpv3Recipient", type = SnmpV3ConnectionInfoXmlElement.class)})
    private List<SnmpConnectionInfoXmlElement> recipients = new ArrayList<>();

    public SnmpTrapCourierOptionsXmlElement() {
        // An immutable empty list is fine here, because the list constructor only reads it through
        // addAll. The courier type is still set.
        this(Collections.emptyList());
    }

    public SnmpTrapCourierOptionsXmlElement(List<SnmpConnectionInfoXmlElement> recipients) {
        // Marks these options as the SNMP_TRAP courier type in the superclass.
        super(AlertCourierType.SNMP_TRAP);

        ValidationUtils.checkNull(recipients);
        this.recipients.addAll(recipients);
    }

    /**
     * Returns the live list. There is no setter, so callers change recipients in place.
     */
    public List<SnmpConnectionInfoXmlElement> getRecipients() {
        return recipients;
    }
}
