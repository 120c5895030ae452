/*
 * Persists CEF settings as a single boolean attribute, distributed, written from isDistributed and
 * read back into the Cef constructor.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class CefFormat extends XmlFormat<Cef> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("distributed");

    public CefFormat() {
        super(Cef.class);
    }

    @Override
    public Cef newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The value is unboxed to a primitive with no default given, so a null from getAttribute
        // would throw NullPointerException.
        final boolean distributed = in.getAttribute(Boolean.class, "distributed");
        return new Cef(distributed);
    }

    @Override
    public void write(OutputElement out, Cef cef) throws XMLStreamException {
        // This is the only field written, matching the one attribute allowed on read.
        out.setAttribute(Boolean.class, "distributed", cef.isDistributed());
    }

}
