// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
package cisco.params.xml.ns.yang.medianet_thresholds;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Read-only JAXB bean in this stub, shaped like Threshold but without status or value.
 * Unmarshalling fills the protected fields directly through FIELD access, and an element missing
 * from the XML makes its getter return null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"thresholdId", "variable", "hysteresis", "range", "singleEdge"})
@XmlRootElement(name = "threshold-condition")
public class ThresholdCondition {

    @XmlElement(name = "threshold-id")
    protected BigInteger thresholdId;

    @XmlElement(name = "variable")
    protected String variable;

    @XmlElement(name = "hysteresis")
    protected Hysteresis hysteresis;

    @XmlElement(name = "range")
    protected Range range;

    @XmlElement(name = "single-edge")
    protected SingleEdge singleEdge;

    public BigInteger getThresholdId() {
        return thresholdId;
    }

    public String getVariable() {
        return variable;
    }

    public Hysteresis getHysteresis() {
        return hysteresis;
    }

    public Range getRange() {
        return range;
    }

    public SingleEdge getSingleEdge() {
        return singleEdge;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"thresholdVal", "clearingVal"})
    public static class Hysteresis {

        @XmlElement(name = "threshold-val")
        protected BigInteger thresholdVal;

        @XmlElement(name = "clearing-val")
        protected BigInteger clearingVal;

        public BigInteger getThresholdVal() {
            return thresholdVal;
        }

        public BigInteger getClearingVal() {
            return clearingVal;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"lowVal", "highVal"})
    public static class Range {

        @XmlElement(name = "low-val")
        protected BigInteger lowVal;

        @XmlElement(name = "high-val")
        protected BigInteger highVal;

        public BigInteger getLowVal() {
            return lowVal;
        }

        public BigInteger getHighVal() {
            return highVal;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"thresholdVal", "direction"})
    public static class SingleEdge {

        @XmlElement(name = "threshold-val")
        protected BigInteger thresholdVal;

        @XmlElement(name = "direction")
        protected String direction;

        public BigInteger getThresholdVal() {
            return thresholdVal;
        }

        public String getDirection() {
            return direction;
        }
    }
}
