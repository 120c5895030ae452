/*
 * Reads and writes a ClassModel, which pairs a Class with its match statements, as one XML
 * element. The Class fields are flat attributes on this element, followed by two optional child
 * lists: unknown element strings, then match statements. newInstance reads the attributes,
 * converts the type string to a ClassMapType, reads the children in that order and passes
 * everything to the ClassModel constructor; write takes the same fields from getClazz() and emits
 * the children in the same order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ClassModelFormat extends XmlFormat<ClassModel> {

    private static final Type STRING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[]{String.class});
    private static final Type MATCH_STATEMENT_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[]{MatchStatement.class});

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
        "name", "description", "match-operator", "type");

    public ClassModelFormat() {
        super(ClassModel.class);
    }

    @Override
    public ClassModel newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String name = in.getAttribute(String.class, "name");
        // Description is read with a null default here, since write sets it
        // unconditionally and may pass a null description.
        String description = in.getAttribute(String.class, "description", null);
        MatchInfo matchOperator = in.getAttribute(MatchInfo.class, "match-operator");
        // A missing type defaults to the string of ClassMapType.QOS and is then converted back to
        // a ClassMapType.
        String type = in.getAttribute(String.class, "type", ClassMapType.QOS.getType());
        ClassMapType classType = ClassMapType.getClassMapTypeFromType(type);

        // The two children are read with getNextElement in the same order write emits them; each
        // missing child becomes an empty list.
        List<String> unknownElements = in.getNextElement(STRING_LIST_TYPE, "unknown-elements", null, Collections.<String>emptyList());
        List<MatchStatement> matchStatements = in.getNextElement(MATCH_STATEMENT_LIST_TYPE, "match-statements", null, Collections.<MatchStatement>emptyList());

        return new ClassModel(
            name,
            description,
            matchOperator,
            unknownElements,
            matchStatements,
            classType);
    }

    @Override
    public void write(OutputElement out, ClassModel classModel) throws XMLStreamException {
        // Attribute values come from the nested Class returned by getClazz(), while match
        // statements come from the ClassModel itself.
        out.setAttribute(String.class, "name", classModel.getClazz().getName());
        out.setAttribute(String.class, "description", classModel.getClazz().getDescription());
        out.setAttribute(MatchInfo.class, "match-operator", classModel.getClazz().getMatchOperator());
        out.setAttribute(String.class, "type", classModel.getClazz().getType().getType());
        if (classModel.getClazz().isHasUnknownElement()) {
            out.addElement(STRING_LIST_TYPE, "unknown-elements", classModel.getClazz().getUnknownElements());
        }
        // Match statements are written only when flagged; on read their absence gives an empty
        // list.
        if (classModel.isHasMatchStatement()) {
            out.addElement(MATCH_STATEMENT_LIST_TYPE, "match-statements", classModel.getMatchStatements());
        }
    }

}
