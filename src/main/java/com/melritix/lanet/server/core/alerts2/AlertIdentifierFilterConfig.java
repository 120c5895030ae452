/*
 * Mutable bean for a flex string and a business-hours range. Jackson binds it to JSON under those
 * property names, and JAXB binds it to XML under the root element alertFilterConfig. It has no
 * equals or hashCode override, so two instances are equal only when they are the same object.
 */
package com.melritix.lanet.server.core.alerts2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alertFilterConfig")
public class AlertIdentifierFilterConfig implements Serializable
{
    /**
     * Both fields stay null until set.
     */
    @JsonProperty("flexString")
    private String flexString;

    @JsonProperty("businessHoursRange")
    private BusinessHoursRange businessHoursRange;

    public String getFlexString()
    {
        return flexString;
    }

    public BusinessHoursRange getBusinessHoursRange()
    {
        return businessHoursRange;
    }

    public void setFlexString(String flexString){
        this.flexString = flexString;
    }

    public void setBusinessHoursRange(BusinessHoursRange businessHoursRange)
    {
        this.businessHoursRange = businessHoursRange;
    }

    @Override
    public String toString()
    {
        return "AlertIdentifierFilterConfig{" +
                "flexString='" + flexString + '\'' +
                "businessHoursRange='" + businessHoursRange + '\'' +
                '}';
    }
}
