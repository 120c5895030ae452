// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
// A link to another resource of the MSI endpoint, relative to its base URI. The link grouping is
// used inside other modules' containers, so its href leaf arrives in the using module's namespace;
// it is therefore matched by local name, and an href attribute is accepted as well.
package cisco.params.xml.ns.yang.msi_base;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "link")
public class Link {

    @XmlAttribute(name = "href")
    protected String hrefAttribute;

    @XmlAnyElement
    protected List<Element> content = new ArrayList<>();

    public String getHref() {
        if (hrefAttribute != null) {
            return hrefAttribute;
        }
        for (Element element : content) {
            if ("href".equals(element.getLocalName())) {
                return element.getTextContent().trim();
            }
        }
        return null;
    }
}
