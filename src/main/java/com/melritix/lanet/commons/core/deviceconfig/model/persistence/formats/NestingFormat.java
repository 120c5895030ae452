/*
 * Maps a Nesting to and from one XML element with three string attributes: the parent policy name,
 * the class name and the child policy name. newInstance and write use the same three attribute
 * keys, so a written element reads back into the same three names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class NestingFormat extends XmlFormat<Nesting> {
    /**
     * Attribute names accepted on read; this set must stay in step with the keys that write emits.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet(
                    "parent-policy-name",
                    "class-name",
                    "child-policy-name"
            );

    public NestingFormat() {
        super(Nesting.class);
    }

    @Override
    public Nesting newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String parentPolicyName = in.getAttribute(String.class, "parent-policy-name");
        String className = in.getAttribute(String.class, "class-name");
        String childPolicyName = in.getAttribute(String.class, "child-policy-name");
        // Arguments go in parent, class, child order to match the Nesting constructor; swapping
        // two of them would silently exchange the stored names.
        return new Nesting(parentPolicyName, className, childPolicyName);
    }

    @Override
    public void write(OutputElement out, Nesting nesting) throws XMLStreamException {
        out.setAttribute(String.class, "parent-policy-name", nesting.getParentPolicyName());
        out.setAttribute(String.class, "class-name", nesting.getClassName());
        out.setAttribute(String.class, "child-policy-name", nesting.getChildPolicyName());
    }
}
