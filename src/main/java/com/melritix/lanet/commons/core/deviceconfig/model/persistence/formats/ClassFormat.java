/*
 * Reads and writes a Class entity as one XML element whose name, description, match operator and
 * type are attributes, with unknown elements as an optional nested list of strings. newInstance
 * restricts attributes to the four supported names, converts the type string to a ClassMapType
 * through ClassMapType.getClassMapTypeFromType, and builds the Class. write turns the ClassMapType
 * back into its string and skips description and unknown elements when absent.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ClassFormat extends XmlFormat<Class> {

    private static final Type STRING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[]{String.class});
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
        "name", "description", "match-operator", "type");

    public ClassFormat() {
        super(Class.class);
    }

    @Override
    public Class newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String name = in.getAttribute(String.class, "name");
        String description = in.getAttribute(String.class, "description", null);
        MatchInfo matchOperator = in.getAttribute(MatchInfo.class, "match-operator");
        // A missing type reads as "qos"; write always emits it, so only older or hand-written
        // input relies on this default.
        String type = in.getAttribute(String.class, "type", "qos");
        List<String> unknownElements = in.getNextElement(STRING_LIST_TYPE, "unknown-elements", null, Collections.<String>emptyList());

        ClassMapType classType = ClassMapType.getClassMapTypeFromType(type);

        return new Class(
            name,
            description,
            matchOperator,
            unknownElements,
            classType);
    }

    @Override
    public void write(OutputElement out, Class clazz) throws XMLStreamException {
        out.setAttribute(String.class, "name", clazz.getName());
        // Description is written only when non-null, which the null default on read turns back
        // into null.
        if (clazz.getDescription() != null) {
            out.setAttribute(String.class, "description", clazz.getDescription());
        }
        out.setAttribute(MatchInfo.class, "match-operator", clazz.getMatchOperator());
        out.setAttribute(String.class, "type", clazz.getType().getType());
        // Unknown elements are written only when flagged, and a missing child reads back as an
        // empty list.
        if (clazz.isHasUnknownElement()) {
            out.addElement(STRING_LIST_TYPE, "unknown-elements", clazz.getUnknownElements());
        }
    }

}
