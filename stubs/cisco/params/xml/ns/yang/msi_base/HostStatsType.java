// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
// The kinds of host statistics a performance monitor can collect.
package cisco.params.xml.ns.yang.msi_base;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "host-stats-type")
@XmlEnum
public enum HostStatsType {

    @XmlEnumValue("NETWORK STATISTICS")
    NETWORK_STATISTICS("NETWORK STATISTICS");

    private final String value;

    HostStatsType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
