/*
 * Converts a MappingModel to and from XML the same way MappingModelFormat1 does for attributes,
 * markings, single features and unknown features. The difference is that every queueing sits
 * inside one queueings list element instead of one child per kind. Because that list is read and
 * written whole, it keeps the model's order and is not limited to one queueing of each kind.
 * newInstance reads children in the same sequence write emits them, and a Dbl is stored only as a
 * flag and rebuilt from the mapping.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class MappingModelFormat2 extends XmlFormat<MappingModel> {

    /**
     * Attribute names accepted on read, the same three that write sets.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("policy-name", "class-name", "dynamicBufferLimitingEnabled");
    private static final Type MARKING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Marking.class);
    private static final Type UNKNOWN_FEATURE_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, UnknownFeature.class);
    /**
     * Runtime List<Queueing> type, like the marking and unknown-feature ones, since a generic list
     * has no class literal.
     */
    private static final Type QUEUEINGS_TYPE = new ParameterizedTypeImpl(List.class, null, Queueing.class);


    public MappingModelFormat2() {
        super(MappingModel.class);
    }

    @Override
    public MappingModel newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String policyName = in.getAttribute(String.class, "policy-name");
        String className = in.getAttribute(String.class, "class-name");
        Mapping mapping = new Mapping(policyName, className);

        // A missing flag reads as false, so the model gets no Dbl.
        boolean dblEnabled = in.getAttribute(Boolean.class, "dynamicBufferLimitingEnabled", false);
        List<Marking> markings = in.getNextElement(MARKING_LIST_TYPE, "markings", null, Collections.<Marking>emptyList());
        // Turning the list into a set drops duplicate markings.
        Set<Marking> markingSet = CollectionUtils.toImmutableSet(markings);

        // The whole list comes from one element; when it is absent the empty-list argument stands
        // in, matching write, which leaves an empty list out.
        List<Queueing> queueings = in.getNextElement(QUEUEINGS_TYPE, "queueings", null, Collections.<Queueing>emptyList());

        Policing policing = in.getNextElement(Policing.class, "policing", null, null);
        Shaping shaping = in.getNextElement(Shaping.class, "shaping", null, null);
        Drop drop = in.getNextElement(Drop.class, "drop", null, null);
        CompressionHeaderIp compressionHeaderIp = in.getNextElement(CompressionHeaderIp.class, "compression-header-ip", null, null);
        RandomDetect randomDetect = in.getNextElement(RandomDetect.class, "random-detect", null, null);

        List<UnknownFeature> unknownFeatures = in.getNextElement(UNKNOWN_FEATURE_LIST_TYPE, "unknown-features", null, Collections.<UnknownFeature>emptyList());

        // When the flag is true, a fresh Dbl is built from the same Mapping instance the model
        // holds.
        return new MappingModel(mapping, markingSet, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect,
                dblEnabled ? new Dbl(mapping) : null, unknownFeatures);
    }

    @Override
    public void write(final OutputElement out, final MappingModel mappingModel) throws XMLStreamException {
        out.setAttribute(String.class, "policy-name", mappingModel.getMapping().getPolicyName());
        out.setAttribute(String.class, "class-name", mappingModel.getMapping().getClassName());
        // Only whether a Dbl exists is saved.
        out.setAttribute(Boolean.class, "dynamicBufferLimitingEnabled", mappingModel.getDbl() != null);

        Set<Marking> markings = mappingModel.getMarkings();
        if (markings != null) {
            // Copied to a list to fit the List<Marking> type token.
            out.addElement(MARKING_LIST_TYPE, "markings", new ArrayList<>(markings));
        }

        List<Queueing> queueings = mappingModel.getQueueings();
        // Queueings are written as given, without sorting, so the stored order is the model's
        // order.
        if (!queueings.isEmpty()) {
            out.addElement(QUEUEINGS_TYPE, "queueings", queueings);
        }

        Policing policing = mappingModel.getPolicing();
        // Optional features are written only when set and read back with null as the last
        // argument, so absent and null mean the same.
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
        // An empty list is omitted; newInstance supplies an empty list in its place.
        if (!unknownFeatures.isEmpty()) {
            out.addElement(UNKNOWN_FEATURE_LIST_TYPE, "unknown-features", unknownFeatures);
        }
    }
}
