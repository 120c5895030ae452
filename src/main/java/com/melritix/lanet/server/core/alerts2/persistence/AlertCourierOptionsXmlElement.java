/*
 * Abstract JAXB base for courier options that holds the courier type unmarshal switches on.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Lists the concrete subclasses so JAXB can bind them through this abstract type. A new options
 * element class must also be added here.
 */
@XmlSeeAlso({
    EmailCourierOptionsXmlElement.class,
    SnmpTrapCourierOptionsXmlElement.class,
    ServiceNowCourierOptionsXmlElement.class
})
public abstract class AlertCourierOptionsXmlElement {

    protected static final String EMAIL_COURIER_TYPE = "emailCourierOptions";
    protected static final String SNMP_TRAP_COURIER_TYPE = "snmpTrapCourierOptions";
    protected static final String SERVICE_NOW_COURIER_TYPE = "serviceNowCourierOptions";

    private final AlertCourierType type;

    public AlertCourierOptionsXmlElement(AlertCourierType type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public AlertCourierType getType() {
        return type;
    }
}
