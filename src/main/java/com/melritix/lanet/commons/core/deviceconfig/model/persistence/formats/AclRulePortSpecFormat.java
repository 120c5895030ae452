/*
 * Serializes a rule's port specification as a match-type attribute plus an optional child element
 * holding the port numbers as a list of integers. An empty list is not written, and a missing list
 * element reads back as an empty list. So an empty spec round-trips without the child element,
 * while for example ports 80 and 443 produce a port-numbers element.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class AclRulePortSpecFormat extends XmlFormat<AclRule.PortSpec> {

    /**
     * Generic type for List<Integer>, built by hand because a class literal cannot carry the
     * Integer type argument the serializer needs to read and write the list.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("match-type");

    public AclRulePortSpecFormat() {
        super(AclRule.PortSpec.class);
    }

    @Override
    public AclRule.PortSpec newInstance(XmlFormat.InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final AclRule.PortSpec.MatchType type = in.getAttribute(AclRule.PortSpec.MatchType.class, "match-type");
        // The unchecked warning comes from taking a Type-keyed read as List<Integer>.
        @SuppressWarnings("unchecked")
        final List<Integer> ports = in.getNextElement(INTEGER_LIST_TYPE, "port-numbers", null, Collections.<Integer>emptyList());
        return new AclRule.PortSpec(type, ports);
    }

    @Override
    public void write(XmlFormat.OutputElement out, AclRule.PortSpec portSpec) throws XMLStreamException {
        out.setAttribute(AclRule.PortSpec.MatchType.class, "match-type", portSpec.getMatchType());
        if (!portSpec.getPorts().isEmpty()) {
            out.addElement(INTEGER_LIST_TYPE, "port-numbers", portSpec.getPorts());
        }
    }

}
