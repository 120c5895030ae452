/*
 * Serializes a PolicingAction as an XML element whose type attribute decides which extra
 * attribute, if any, is present. Reading looks at type first, then limits the attributes to the
 * set for that type and calls the matching factory method. Writing always emits type and then at
 * most one value attribute, chosen by the action's isSet checks, so DROP and TRANSMIT carry only
 * type.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Qos;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class PolicingActionFormat extends XmlFormat<PolicingAction> {
    /**
     * Each set pairs type with the one value attribute its action type needs; DROP and TRANSMIT
     * share this type-only set.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES_GENERAL =
            CollectionUtils.toImmutableSet("type");

    private static final Set<String> SUPPORTED_ATTRIBUTES_COS_TRANSMIT =
            CollectionUtils.toImmutableSet("type", "cos");

    private static final Set<String> SUPPORTED_ATTRIBUTES_DISCARD_CLASS_TRANSMIT =
            CollectionUtils.toImmutableSet("type", "discard-class");

    private static final Set<String> SUPPORTED_ATTRIBUTES_QOS_TRANSMIT =
            CollectionUtils.toImmutableSet("type", "qos");

    private static final Set<String> SUPPORTED_ATTRIBUTES_IP_PRECEDENCE =
            CollectionUtils.toImmutableSet("type", "ip-precedence");

    private static final Set<String> SUPPORTED_ATTRIBUTES_DSCP =
            CollectionUtils.toImmutableSet("type", "dscp");


    public PolicingActionFormat() {
        super(PolicingAction.class);
    }

    @Override
    public PolicingAction newInstance(InputElement in) throws XMLStreamException {
        // Read before restrictAttributes because the accepted attribute set depends on this value;
        // a null type would make the switch throw NullPointerException.
        PolicingAction.Type type = in.getAttribute(PolicingAction.Type.class, "type");

        switch (type) {
            case DROP:
                in.restrictAttributes(SUPPORTED_ATTRIBUTES_GENERAL);
                return PolicingAction.makeDropAction();

            case TRANSMIT:
                in.restrictAttributes(SUPPORTED_ATTRIBUTES_GENERAL);
                return PolicingAction.makeTransmitAction();

            case SET_COS_TRANSMIT:
                in.restrictAttributes(SUPPORTED_ATTRIBUTES_COS_TRANSMIT);
                Cos cos = in.getAttribute(Cos.class, "cos");
                return PolicingAction.makeSetCosTransmitAction(cos);

            case SET_DISCARD_CLASS_TRANSMIT:
                in.restrictAttributes(SUPPORTED_ATTRIBUTES_DISCARD_CLASS_TRANSMIT);
                DiscardClass discardClass = in.getAttribute(DiscardClass.class, "discard-class");
                return PolicingAction.makeSetDiscardClassTransmitAction(discardClass);

            case SET_QOS_TRANSMIT:
                in.restrictAttributes(SUPPORTED_ATTRIBUTES_QOS_TRANSMIT);
                Qos qos = in.getAttribute(Qos.class, "qos");
                return PolicingAction.makeSetQosTransmitAction(qos);

            case SET_IP_PRECEDENCE:
                in.restrictAttributes(SUPPORTED_ATTRIBUTES_IP_PRECEDENCE);
                IpPrecedence ipPrecedence = in.getAttribute(IpPrecedence.class, "ip-precedence");
                return PolicingAction.makeSetIpPrecedenceAction(ipPrecedence);

            // For example, an element with type SET_DSCP and a dscp attribute passes the type and
            // dscp set and becomes makeSetDscpAction(dscp); the same element with an extra cos
            // attribute falls outside that set.
            case SET_DSCP:
                in.restrictAttributes(SUPPORTED_ATTRIBUTES_DSCP);
                Dscp dscp = in.getAttribute(Dscp.class, "dscp");
                return PolicingAction.makeSetDscpAction(dscp);

            // Reached only by a Type constant that has no case above, and thrown as a
            // RuntimeException rather than an XMLStreamException.
            default:
                throw new RuntimeException("Unsupported type: " + type);
        }
    }

    @Override
    public void write(OutputElement out, PolicingAction action) throws XMLStreamException {
        // Written first and unconditionally, since newInstance needs it to pick both the attribute
        // set and the factory.
        out.setAttribute(PolicingAction.Type.class, "type", action.getType());

        // Only one branch runs; an action that is none of these five kinds writes no value
        // attribute, which matches the type-only set used for DROP and TRANSMIT.
        if (action.isSetCosTransmitAction()) {
            out.setAttribute(Cos.class, "cos", action.getCos());
        } else if (action.isSetDiscardClassTransmitAction()) {
            out.setAttribute(DiscardClass.class, "discard-class", action.getDiscardClass());
        } else if (action.isSetQosTransmitAction()) {
            out.setAttribute(Qos.class, "qos", action.getQos());
        } else if (action.isSetIpPrecedenceAction()) {
            out.setAttribute(IpPrecedence.class, "ip-precedence", action.getIpPrecedence());
        } else if (action.isSetDscpAction()) {
            out.setAttribute(Dscp.class, "dscp", action.getDscp());
        }
    }
}
