// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.msi_presence;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"platform", "msiVersion", "managementAddresses"})
@XmlRootElement(name = "msi-present")
public class MsiPresent {

    @XmlElement(name = "platform")
    protected Platform platform;

    @XmlElement(name = "msi-version")
    protected String msiVersion;

    @XmlElement(name = "management-addresses")
    protected ManagementAddresses managementAddresses;

    public Platform getPlatform() {
        return platform;
    }

    public String getMsiVersion() {
        return msiVersion;
    }

    public ManagementAddresses getManagementAddresses() {
        return managementAddresses;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"hardwareDescription"})
    public static class Platform {

        @XmlElement(name = "hardware-description")
        protected String hardwareDescription;

        public String getHardwareDescription() {
            return hardwareDescription;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"anInterface", "port"})
    public static class ManagementAddresses {

        @XmlElement(name = "interface")
        protected List<Interface> anInterface;

        @XmlElement(name = "port")
        protected int port;

        public List<Interface> getInterface() {
            if (anInterface == null) {
                anInterface = new ArrayList<>();
            }
            return anInterface;
        }

        public int getPort() {
            return port;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"ipAddress"})
        public static class Interface {

            @XmlElement(name = "ip-address")
            protected List<String> ipAddress;

            public List<String> getIpAddress() {
                if (ipAddress == null) {
                    ipAddress = new ArrayList<>();
                }
                return ipAddress;
            }
        }
    }
}
