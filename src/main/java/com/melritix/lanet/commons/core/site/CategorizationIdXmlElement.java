/*
 * Wraps a single categorization id string as a JAXB root element with value-based equality, so two
 * wrappers holding the same id, including both null, compare equal.
 */
package com.melritix.lanet.commons.core.site;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import java.util.Objects;

@XmlRootElement
@XmlType(propOrder = { "categorizationId" })
public class CategorizationIdXmlElement {

    private String categorizationId;

    // JAXB needs this no-argument constructor to create the object before it fills the property
    // through the setter.
    public CategorizationIdXmlElement() {
    }

    public CategorizationIdXmlElement(String categorizationId) {
        this.categorizationId = categorizationId;
    }

    public String getCategorizationId() {
        return categorizationId;
    }

    public void setCategorizationId(String categorizationId) {
        this.categorizationId = categorizationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CategorizationIdXmlElement that = (CategorizationIdXmlElement) o;
        return Objects.equals(categorizationId, that.categorizationId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(categorizationId);
    }
}
