/*
 * Reads and writes a ClassMatch as a single XML element with two attributes, a class name and a
 * boolean match flag, after restricting the element to those two names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ClassMatchFormat extends XmlFormat<ClassMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("class-name", "match");

    public ClassMatchFormat() {
        super(ClassMatch.class);
    }

    @Override
    public ClassMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String className = in.getAttribute(String.class, "class-name");
        // Read as a Boolean and unboxed into a primitive; no default is given, unlike the optional
        // attributes in the other formats.
        boolean match = in.getAttribute(Boolean.class, "match");

        // The constructor takes the flag first and the name second, the reverse of the order they
        // are read.
        return new ClassMatch(match, className);
    }

    @Override
    public void write(OutputElement out, ClassMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "class-name", match.getClassName());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }

}
