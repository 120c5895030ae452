/*
 * JAXB root element carrying the same single configuredByUser flag as SiteApiState, defaulting to
 * false, with equality and hashing based on that flag.
 */
package com.melritix.lanet.commons.core.site;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "configuredByUser" })
public class SiteApiStateXmlElement {
    
    private Boolean configuredByUser = false;
    
    public SiteApiStateXmlElement() {
    }
    
    public SiteApiStateXmlElement(Boolean configuredByUser) {
        this.configuredByUser = configuredByUser;
    }

    public Boolean isConfiguredByUser() {
        return configuredByUser;
    }

    public void setConfiguredByUser(Boolean configuredByUser) {
        this.configuredByUser = configuredByUser;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null flag hashes as 0, so the result is 31 for null, 31 + 1231 = 1262 for true and 31
        // + 1237 = 1268 for false.
        result = prime * result + ((configuredByUser == null) ? 0 : configuredByUser.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SiteApiStateXmlElement other = (SiteApiStateXmlElement) obj;
        // Null-aware: two null flags are equal, while a null flag and a set flag are not.
        if (configuredByUser == null) {
            if (other.configuredByUser != null)
                return false;
        } else if (!configuredByUser.equals(other.configuredByUser))
            return false;
        return true;
    }
}
