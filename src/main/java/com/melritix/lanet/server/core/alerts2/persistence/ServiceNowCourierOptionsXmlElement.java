/*
 * JAXB element for ServiceNow courier options: a list of field/value pairs, each written as a
 * fieldOption element inside a fieldOptions wrapper. Every constructor ends in the list
 * constructor, which marks the courier type as SERVICE_NOW in the superclass and appends the given
 * pairs to this element's own ArrayList. The nested pair type carries two plain strings with
 * accessors.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"fieldOptions"}, name = "serviceNowCourierOptions")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ServiceNowCourierOptionsXmlElement extends AlertCourierOptionsXmlElement {

    // Starts as an empty ArrayList so the constructor has a list to append to.
    @XmlElementWrapper(name = "fieldOptions")
    @XmlElement(name = "fieldOption")
    private List<ServiceNowFieldOptionXmlElement> fieldOptions = new ArrayList<>();

    public ServiceNowCourierOptionsXmlElement() {
        // JAXB needs a no-argument constructor. Delegating with an empty list still sets the
        // courier type.
        this(CollectionUtils.emptyImmutableList());
    }

    public ServiceNowCourierOptionsXmlElement(List<ServiceNowFieldOptionXmlElement> fieldOptions) {
        super(AlertCourierType.SERVICE_NOW);

        ValidationUtils.checkNull(fieldOptions);
        // addAll copies the references into this element's list, so later changes to the argument
        // list do not reach this element.
        this.fieldOptions.addAll(fieldOptions);
    }

    public List<ServiceNowFieldOptionXmlElement> getFieldOptions() {
        return fieldOptions;
    }

    // Replaces the list reference itself, so getFieldOptions afterwards returns the caller's list.
    public void setFieldOptions(List<ServiceNowFieldOptionXmlElement> fieldOptions) {
        this.fieldOptions = fieldOptions;
    }

    // One ServiceNow field setting, written field first, then value. Neither string is validated,
    // so either may be null.
    @XmlType(propOrder = { "field", "value" })
    public static class ServiceNowFieldOptionXmlElement {
        private String field;
        private String value;

        public ServiceNowFieldOptionXmlElement() {
        }

        public ServiceNowFieldOptionXmlElement(String field, String value) {
            this.field = field;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
