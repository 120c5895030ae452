/*
 * Converts a MappingModel to and from one XML element whose attributes carry the policy and class
 * names plus a dynamic-buffer-limiting flag. Its children hold the markings, queueings, policing,
 * shaping, drop, IP header compression, random detect and unknown features. newInstance fetches
 * the children in a fixed sequence and write emits them in that same sequence, so the two methods
 * have to change together. Each queueing gets its own child named after its kind, limited to
 * class-based, fair and priority, and at most one of each kind is read. The Dbl feature is stored
 * only as a flag and rebuilt from the mapping when read.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class MappingModelFormat1 extends XmlFormat<MappingModel> {

    /**
     * Attribute names accepted on the element, the same three that write sets.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("policy-name", "class-name", "dynamicBufferLimitingEnabled");
    /**
     * Runtime type for List<Marking>, needed because a generic list has no class literal; the
     * unknown-features type below exists for the same reason.
     */
    private static final Type MARKING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Marking.class);
    private static final Type UNKNOWN_FEATURE_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, UnknownFeature.class);

    public MappingModelFormat1() {
        super(MappingModel.class);
    }

    @Override
    public MappingModel newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String policyName = in.getAttribute(String.class, "policy-name");
        String className = in.getAttribute(String.class, "class-name");
        Mapping mapping = new Mapping(policyName, className);
        // The false argument covers a missing attribute, so an element without the flag loads with
        // no Dbl.
        boolean dblEnabled = in.getAttribute(Boolean.class, "dynamicBufferLimitingEnabled", false);
        List<Marking> markings = in.getNextElement(MARKING_LIST_TYPE, "markings", null, Collections.<Marking>emptyList());
        // Turning the list into a set means duplicate markings in the XML collapse to one entry.
        Set<Marking> markingSet = CollectionUtils.toImmutableSet(markings);

        // Each queueing kind is looked up once, in class-based, fair, priority order, and only
        // those found are added, so the list holds zero to three entries in that order.
        List<Queueing> queueings = new ArrayList<>();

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

        Policing policing = in.getNextElement(Policing.class, "policing", null, null);
        Shaping shaping = in.getNextElement(Shaping.class, "shaping", null, null);
        Drop drop = in.getNextElement(Drop.class, "drop", null, null);
        CompressionHeaderIp compressionHeaderIp = in.getNextElement(CompressionHeaderIp.class, "compression-header-ip", null, null);
        RandomDetect randomDetect = in.getNextElement(RandomDetect.class, "random-detect", null, null);

        List<UnknownFeature> unknownFeatures = in.getNextElement(UNKNOWN_FEATURE_LIST_TYPE, "unknown-features", null, Collections.<UnknownFeature>emptyList());

        // A Dbl is recreated from the mapping alone when the flag was true; otherwise the model
        // gets null.
        return new MappingModel(mapping, markingSet, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect,
                dblEnabled ? new Dbl(mapping) : null, unknownFeatures);
    }

    @Override
    public void write(final OutputElement out, final MappingModel mappingModel) throws XMLStreamException {
        out.setAttribute(String.class, "policy-name", mappingModel.getMapping().getPolicyName());
        out.setAttribute(String.class, "class-name", mappingModel.getMapping().getClassName());
        // The flag records only whether a Dbl exists; newInstance rebuilds it from the mapping.
        out.setAttribute(Boolean.class, "dynamicBufferLimitingEnabled", mappingModel.getDbl() != null);

        Set<Marking> markings = mappingModel.getMarkings();
        if (markings != null) {
            // The set is copied into a list to fit the List<Marking> type token, and newInstance
            // turns it back into a set.
            out.addElement(MARKING_LIST_TYPE, "markings", new ArrayList<>(markings));
        }

        // Each queueing's type picks its element name. They are written in the order newInstance
        // reads them: class-based, fair, then priority. Any type outside these three stops the
        // write with an XMLStreamException.
        List<Queueing> queueings = new ArrayList<>(mappingModel.getQueueings());
        // Sort keys are 0 for class-based, 1 for fair and 2 for priority, and List.sort is stable,
        // so [PRIORITY, CLASS_BASED, FAIR] with keys [2, 0, 1] becomes CLASS_BASED, FAIR, PRIORITY
        // while queueings of equal kind keep their order. Sorting the copy leaves the model's own
        // list untouched.
        queueings.sort(Comparator.comparingInt(
                q -> q.getType() == Queueing.Type.PRIORITY ? 2 : q.getType() == Queueing.Type.FAIR ? 1 : 0));
        for (Queueing queueing : queueings) {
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

        // Each single optional feature below is written only when non-null, and newInstance reads
        // each with null as the last argument, so an absent element and a null field mean the same
        // thing.
        Policing policing = mappingModel.getPolicing();
        if (policing != null) {
            out.addElement(Policing.class, "policing", policing);
        }

        Shaping shaping = mappingModel.getShaping();
        if (shaping != null) {
            out.addElement(Shaping.class, "shaping", shaping);
        }

        Drop drop = mappingModel.getDrop();
        if (drop != null) {
            out.addElement(Drop.class, "drop", drop);
        }

        CompressionHeaderIp compressionHeaderIp = mappingModel.getCompressionHeaderIp();
        if (compressionHeaderIp != null) {
            out.addElement(CompressionHeaderIp.class, "compression-header-ip", compressionHeaderIp);
        }

        RandomDetect randomDetect = mappingModel.getRandomDetect();
        if (randomDetect != null) {
            out.addElement(RandomDetect.class, "random-detect", randomDetect);
        }

        List<UnknownFeature> unknownFeatures = mappingModel.getUnknownFeatures();
        // An empty list of unknown features is left out; newInstance passes an empty list for the
        // missing element, so the model comes back the same.
        if (!unknownFeatures.isEmpty()) {
            out.addElement(UNKNOWN_FEATURE_LIST_TYPE, "unknown-features", unknownFeatures);
        }
    }
}
