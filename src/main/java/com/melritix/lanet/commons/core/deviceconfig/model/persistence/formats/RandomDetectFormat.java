/*
 * Serializes a RandomDetect into an element with required type and ecn attributes, an optional
 * exp-weighted-constant attribute and an optional thresholds child holding a list of
 * RandomDetectThreshold. write leaves out the optional parts when they are null or empty.
 * newInstance restores them as null or as an empty list, so a round trip keeps both states.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class RandomDetectFormat extends XmlFormat<RandomDetect> {
    /**
     * Reflective type for the thresholds child, which is read and written as a List of
     * RandomDetectThreshold.
     */
    private static final Type THRESHOLD_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, RandomDetectThreshold.class);

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("type", "ecn", "exp-weighted-constant");

    public RandomDetectFormat() {
        super(RandomDetect.class);
    }

    @Override
    public RandomDetect newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        RandomDetect.Type type = in.getAttribute(RandomDetect.Type.class, "type");
        // Unboxing into boolean makes a missing ecn value a NullPointerException rather than
        // false.
        boolean ecn = in.getAttribute(Boolean.class, "ecn");
        Integer expWeightedConstant = in.getAttribute(Integer.class, "exp-weighted-constant", null);
        // An element without a thresholds child gives an empty list, which matches write leaving
        // the child out when the list is empty.
        List<RandomDetectThreshold> thresholds = in.getNextElement(THRESHOLD_LIST_TYPE,
                "thresholds", null, Collections.emptyList());

        return new RandomDetect(type, ecn, expWeightedConstant, thresholds);
    }

    @Override
    public void write(OutputElement out, RandomDetect randomDetect) throws XMLStreamException {
        out.setAttribute(RandomDetect.Type.class, "type", randomDetect.getType());
        out.setAttribute(Boolean.class, "ecn", randomDetect.isEcn());
        if(randomDetect.getExpWeightedConstant() != null) {
            out.setAttribute(Integer.class, "exp-weighted-constant", randomDetect.getExpWeightedConstant());
        }
        // An empty list writes no thresholds element at all, and newInstance rebuilds it as an
        // empty list.
        if(!randomDetect.getRandomDetectThresholds().isEmpty()) {
            out.addElement(THRESHOLD_LIST_TYPE, "thresholds", randomDetect.getRandomDetectThresholds());
        }
    }
}
