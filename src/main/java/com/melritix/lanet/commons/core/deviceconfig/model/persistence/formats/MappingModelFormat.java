/*
 * Converts a MappingModel to and from one XML element. The policy-name and class-name attributes
 * rebuild its Mapping, and a boolean attribute records whether a Dbl is present. Markings,
 * queueings, the single optional features and an unknown-features list follow as child elements.
 * newInstance asks for each child in a fixed sequence with a default, so absent ones are skipped,
 * and write omits null features and empty collections. write sorts markings and queueings with
 * markingOrder and queueingOrder so their elements come out in that read sequence.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AtmClpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrDeMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * MappingModel format.
 */
@Immutable
public final class MappingModelFormat extends XmlFormat<MappingModel> {
    /**
     * Lists exactly the attribute names write sets; the marking, queueing and feature data travel
     * as child elements, not attributes.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("policy-name", "class-name", "dynamicBufferLimitingEnabled");
    /**
     * Reflective List<UnknownFeature> type, needed because a Class literal cannot carry the
     * element type of the unknown-features list.
     */
    private static final Type UNKNOWN_FEATURE_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, UnknownFeature.class);

    public MappingModelFormat() {
        super(MappingModel.class);
    }

    @Override
    public MappingModel newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        final String policyName = in.getAttribute(String.class, "policy-name");
        final String className = in.getAttribute(String.class, "class-name");

        // The Mapping is built first because the Dbl created at the end is constructed from it.
        final Mapping mapping = new Mapping(policyName, className);

        // Defaults to false when absent; write sets it to true exactly when getDbl() is non-null,
        // so this flag alone records whether a Dbl exists.
        final boolean dblEnabled = in.getAttribute(Boolean.class, "dynamicBufferLimitingEnabled", false);

        // A DSCP marking is tried first and an IP precedence marking only when none is found, so
        // at most one of the two is kept; each absent element gives the null default.
        Marking marking = in.getNextElement(DscpMarking.class, "dscp-marking", null, null);
        if (marking == null) {
            marking = in.getNextElement(IpPrecedenceMarking.class, "ip-precedence-marking", null, null);
        }

        // The set has no order of its own, which is why write sorts markings before emitting them.
        final Set<Marking> markings = new HashSet<>();
        if (marking != null) {
            markings.add(marking);
        }

        final Marking cosMarking = in.getNextElement(CosMarking.class, "cos-marking", null, null);
        if (cosMarking != null) {
            markings.add(cosMarking);
        }

        final Marking qosGroupMarking = in.getNextElement(QosGroupMarking.class, "qos-group-marking", null, null);
        if (qosGroupMarking != null) {
            markings.add(qosGroupMarking);
        }

        // Up to three queueings are read, class-based, fair and priority in that sequence, each
        // added only when its element is present.
        final List<Queueing> queueings = new ArrayList<>();

        Queueing queueing = in.getNextElement(ClassBasedQueueing.class, "class-based-queueing", null, null);
        if (queueing != null) {
            queueings.add(queueing);
        }

        queueing = in.getNextElement(FairQueueing.class, "fair-queueing", null, null);
        if (queueing != null) {
            queueings.add(queueing);
        }

        queueing = in.getNextElement(PriorityQueueing.class, "priority-queueing", null, null);
        if (queueing != null) {
            queueings.add(queueing);
        }

        // These single features stay null when their elements are absent, and write skips null
        // ones, so null round-trips as an absent element.
        final Policing policing = in.getNextElement(Policing.class, "policing", null, null);
        final Shaping shaping = in.getNextElement(Shaping.class, "shaping", null, null);
        final Drop drop = in.getNextElement(Drop.class, "drop", null, null);
        final CompressionHeaderIp compressionHeaderIp = in.getNextElement(CompressionHeaderIp.class, "compression-header-ip", null, null);
        final RandomDetect randomDetect = in.getNextElement(RandomDetect.class, "random-detect", null, null);
        // A missing unknown-features element yields an empty list rather than null, which matches
        // write leaving the element out for an empty list.
        final List<UnknownFeature> unknownFeatures = in.getNextElement(UNKNOWN_FEATURE_LIST_TYPE, "unknown-features", null, Collections.<UnknownFeature>emptyList());

        // The Dbl is rebuilt from the Mapping when the flag is true and passed as null otherwise.
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop,
                compressionHeaderIp, randomDetect, dblEnabled ? new Dbl(mapping) : null, unknownFeatures);
    }

    @Override
    public void write(OutputElement out, MappingModel mappingModel) throws XMLStreamException {
        out.setAttribute(String.class, "policy-name", mappingModel.getMapping().getPolicyName());
        out.setAttribute(String.class, "class-name", mappingModel.getMapping().getClassName());
        out.setAttribute(Boolean.class, "dynamicBufferLimitingEnabled", mappingModel.getDbl() != null);

        final Set<Marking> markings = mappingModel.getMarkings();
        // An empty set writes no marking element, which reads back as an empty set.
        // Markings are written in the order newInstance reads them.
        final List<Marking> sortedMarkings = new ArrayList<>(markings);
        // Sorting by markingOrder puts DSCP or IP precedence first, then any other type, then COS,
        // then QOS group: a set holding QOS_GROUP, DSCP and COS ranks 3, 0 and 2 and is written as
        // DSCP, COS, QOS_GROUP. List.sort is stable, so markings of equal rank keep the set's
        // iteration order.
        sortedMarkings.sort(Comparator.comparingInt(MappingModelFormat::markingOrder));
        for (final Marking marking : sortedMarkings) {
            // Each marking type maps to its own element name and class; a type not listed here
            // stops the write with an XMLStreamException.
            switch (marking.getType()) {
                case DSCP:
                    out.addElement(DscpMarking.class, "dscp-marking", marking);
                    break;
                case IP_PRECEDENCE:
                    out.addElement(IpPrecedenceMarking.class, "ip-precedence-marking", marking);
                    break;
                // ATMCLP and FRDE fall to rank 1 in markingOrder, so they are written after any
                // DSCP or IP precedence marking and before COS.
                case ATMCLP:
                    out.addElement(AtmClpMarking.class, "atm-clp-marking", marking);
                    break;
                case FRDE:
                    out.addElement(FrDeMarking.class, "fr-de-marking", marking);
                    break;
                case COS:
                    out.addElement(CosMarking.class, "cos-marking", marking);
                    break;
                case QOS_GROUP:
                    out.addElement(QosGroupMarking.class, "qos-group-marking", marking);
                    break;
                default:
                    throw new XMLStreamException("unsupported type: " + marking.getType());
            }
        }

        // An empty queueing list writes no element, which reads back as an empty list.
        // Queueings are written in the order newInstance reads them.
        final List<Queueing> queueings = new ArrayList<>(mappingModel.getQueueings());
        // queueingOrder ranks class-based 0, fair 1 and everything else 2, so a list holding
        // priority then class-based is written as class-based then priority.
        queueings.sort(Comparator.comparingInt(MappingModelFormat::queueingOrder));
        for (final Queueing queueing : queueings) {
            switch (queueing.getType()) {
                case CLASS_BASED:
                    out.addElement(ClassBasedQueueing.class, "class-based-queueing", queueing);
                    break;
                case FAIR:
                    out.addElement(FairQueueing.class, "fair-queueing", queueing);
                    break;
                case PRIORITY:
                    out.addElement(PriorityQueueing.class, "priority-queueing", queueing);
                    break;
                default:
                    throw new XMLStreamException("unsupported type: " + queueing.getType());
            }
        }

        // The optional features below are written only when non-null and in the same sequence as
        // the getNextElement calls in newInstance: policing, shaping, drop, compression-header-ip,
        // random-detect.
        final Policing policing = mappingModel.getPolicing();
        if (policing != null) {
            out.addElement(Policing.class, "policing", policing);
        }
        final Shaping shaping = mappingModel.getShaping();
        if (shaping != null) {
            out.addElement(Shaping.class, "shaping", shaping);
        }
        final Drop drop = mappingModel.getDrop();
        if (drop != null) {
            out.addElement(Drop.class, "drop", drop);
        }
        final CompressionHeaderIp compressionHeaderIp = mappingModel.getCompressionHeaderIp();
        if (compressionHeaderIp != null) {
            out.addElement(CompressionHeaderIp.class, "compression-header-ip", compressionHeaderIp);
        }
        final RandomDetect randomDetect = mappingModel.getRandomDetect();
        if (randomDetect != null) {
            out.addElement(RandomDetect.class, "random-detect", randomDetect);
        }

        final List<UnknownFeature> unknownFeatures = mappingModel.getUnknownFeatures();
        if (!unknownFeatures.isEmpty()) {
            out.addElement(UNKNOWN_FEATURE_LIST_TYPE, "unknown-features", unknownFeatures);
        }
    }

    /**
     * Ranks a marking for write: 0 for DSCP and IP precedence, which newInstance reads as
     * alternatives, 2 for COS, 3 for QOS group and 1 for every other type.
     */
    private static int markingOrder(Marking marking) {
        switch (marking.getType()) {
            case DSCP:
            case IP_PRECEDENCE:
                return 0;
            case COS:
                return 2;
            case QOS_GROUP:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Ranks a queueing for write: 0 for class-based, 1 for fair, and 2 for priority and any other
     * type, matching the sequence in which newInstance reads them.
     */
    private static int queueingOrder(Queueing queueing) {
        switch (queueing.getType()) {
            case CLASS_BASED:
                return 0;
            case FAIR:
                return 1;
            default:
                return 2;
        }
    }
}
