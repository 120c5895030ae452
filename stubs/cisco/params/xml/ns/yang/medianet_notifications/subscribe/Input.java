// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.medianet_notifications.subscribe;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"filter", "stream", "confirmationToken", "targetUri"})
@XmlRootElement(name = "input")
public class Input {

    @XmlElement(name = "filter")
    protected String filter;

    @XmlElement(name = "stream")
    protected String stream;

    @XmlElement(name = "confirmation-token")
    protected String confirmationToken;

    @XmlElement(name = "target-uri")
    protected String targetUri;

    public void setFilter(String value) {
        this.filter = value;
    }

    public void setStream(String value) {
        this.stream = value;
    }

    public void setConfirmationToken(String value) {
        this.confirmationToken = value;
    }

    public void setTargetUri(String value) {
        this.targetUri = value;
    }
}
