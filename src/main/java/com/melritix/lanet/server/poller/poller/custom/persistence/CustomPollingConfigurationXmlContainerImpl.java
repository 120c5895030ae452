/*
 * JAXB root of the configuration file. It holds a customOidConfigurations element with a
 * fileFormatVersion attribute and an oidConfigurations wrapper containing one oidConfiguration
 * element per entry. Field access lets JAXB set the private fields directly.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "customOidConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomPollingConfigurationXmlContainerImpl{
    @XmlAttribute(name = "fileFormatVersion")
    private int version;

    @XmlElementWrapper(name = "oidConfigurations")
    @XmlElement(name = "oidConfiguration")
    private Collection<SingleOidConfigurationXml> oidConfigurations;

    /**
     * JAXB uses this on read. Version stays 0 and the collection stays null until unmarshalling
     * fills them.
     */
    public CustomPollingConfigurationXmlContainerImpl() {
    }

    /**
     * The version arrives boxed so it can be null-checked, then is unboxed into the int field.
     */
    CustomPollingConfigurationXmlContainerImpl(final Integer fileFormatVersion, final Collection<SingleOidConfigurationXml> oidConfigurationsList) {
        ValidationUtils.checkNull(fileFormatVersion);
        ValidationUtils.checkNull(oidConfigurationsList);

        this.version = fileFormatVersion;
        this.oidConfigurations = oidConfigurationsList;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the stored collection itself, not a copy.
     */
    Collection<SingleOidConfigurationXml> getOidConfigurations() {
        return oidConfigurations;
    }
}
