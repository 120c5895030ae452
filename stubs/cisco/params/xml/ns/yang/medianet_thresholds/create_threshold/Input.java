// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.medianet_thresholds.create_threshold;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Write-only JAXB bean in this stub: it has setters and no getters, and marshalling reads the
 * fields directly through FIELD access, writing them in propOrder order. Any field left null,
 * including any of the three nested blocks, is omitted from the output XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"monitorId", "variable", "hysteresis", "range", "singleEdge"})
@XmlRootElement(name = "input")
public class Input {

    @XmlElement(name = "monitor-id")
    protected BigInteger monitorId;

    @XmlElement(name = "variable")
    protected String variable;

    @XmlElement(name = "hysteresis")
    protected Hysteresis hysteresis;

    @XmlElement(name = "range")
    protected Range range;

    @XmlElement(name = "single-edge")
    protected SingleEdge singleEdge;

    public void setMonitorId(BigInteger value) {
        this.monitorId = value;
    }

    public void setVariable(String value) {
        this.variable = value;
    }

    public void setHysteresis(Hysteresis value) {
        this.hysteresis = value;
    }

    public void setRange(Range value) {
        this.range = value;
    }

    public void setSingleEdge(SingleEdge value) {
        this.singleEdge = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"thresholdVal", "clearingVal"})
    public static class Hysteresis {

        @XmlElement(name = "threshold-val")
        protected BigInteger thresholdVal;

        @XmlElement(name = "clearing-val")
        protected BigInteger clearingVal;

        public void setThresholdVal(BigInteger value) {
            this.thresholdVal = value;
        }

        public void setClearingVal(BigInteger value) {
            this.clearingVal = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"lowVal", "highVal"})
    public static class Range {

        @XmlElement(name = "low-val")
        protected BigInteger lowVal;

        @XmlElement(name = "high-val")
        protected BigInteger highVal;

        public void setLowVal(BigInteger value) {
            this.lowVal = value;
        }

        public void setHighVal(BigInteger value) {
            this.highVal = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"thresholdVal", "direction"})
    public static class SingleEdge {

        @XmlElement(name = "threshold-val")
        protected BigInteger thresholdVal;

        @XmlElement(name = "direction")
        protected String direction;

        public void setThresholdVal(BigInteger value) {
            this.thresholdVal = value;
        }

        public void setDirection(String value) {
            this.direction = value;
        }
    }
}
