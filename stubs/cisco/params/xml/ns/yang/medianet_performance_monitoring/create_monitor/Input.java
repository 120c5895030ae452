// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.medianet_performance_monitoring.create_monitor;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"monitorDescriptor"})
@XmlRootElement(name = "input")
public class Input {

    @XmlElement(name = "monitor-descriptor")
    protected MonitorDescriptor monitorDescriptor;

    public void setMonitorDescriptor(MonitorDescriptor value) {
        this.monitorDescriptor = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"statsType", "hostStatsType", "monitorInterval", "flowId"})
    public static class MonitorDescriptor {

        @XmlElement(name = "stats-type")
        protected String statsType;

        @XmlElement(name = "host-stats-type")
        protected String hostStatsType;

        @XmlElement(name = "monitor-interval")
        protected String monitorInterval;

        @XmlElement(name = "flow-id")
        protected BigInteger flowId;

        public void setStatsType(String value) {
            this.statsType = value;
        }

        public void setHostStatsType(String value) {
            this.hostStatsType = value;
        }

        public void setMonitorInterval(String value) {
            this.monitorInterval = value;
        }

        public void setFlowId(BigInteger value) {
            this.flowId = value;
        }
    }
}
