/*
 * Carries an email courier's recipient list between XML and its object form. JAXB reads and writes
 * the recipients field directly, wrapping the addresses in a recipients element with one recipient
 * child each.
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
import javax.xml.bind.annotation.XmlType;

/**
 * Extension of {@link AlertCourierOptionsXmlElement} to marshall
 * {@link com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions} to XML
 * and back to local object.
 */
@XmlType(
        propOrder = {"recipients"},
        name = "emailCourierOptions"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailCourierOptionsXmlElement extends AlertCourierOptionsXmlElement {

    @XmlElementWrapper(name = "recipients")
    @XmlElement(name = "recipient")
    private List<String> recipients = new ArrayList<>();

    // The no-argument form, needed by JAXB, starts with no recipients.
    public EmailCourierOptionsXmlElement() { this(Collections.emptyList()); }

    // The given addresses are copied into the field's own list rather than stored by reference.
    public EmailCourierOptionsXmlElement(List<String> recipients) {
        super(AlertCourierType.PAGER_DUTY_EMAIL);
        ValidationUtils.checkNull(recipients);
        this.recipients.addAll(recipients);
    }

    // Returns the live internal list, so changes made by the caller alter this element.
    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> values) {
        // A null or empty argument leaves the current recipients unchanged; any other list
        // replaces them.
        if (values != null && !values.isEmpty()) {
            recipients.clear();
            recipients.addAll(values);
        }
    }
}
