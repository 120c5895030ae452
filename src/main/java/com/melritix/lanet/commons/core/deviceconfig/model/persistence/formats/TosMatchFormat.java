/*
 * Stores a TosMatch as an element with a service attribute, converted through the TosMatch.Service
 * type, and an integer value attribute. Both methods use the same two names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class TosMatchFormat extends XmlFormat<TosMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{"service", "value"});

    public TosMatchFormat() {
        super(TosMatch.class);
    }

    @Override
    public TosMatch newInstance(InputElement in) throws XMLStreamException {
        // Only service and value are accepted as attributes.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        TosMatch.Service service = in.getAttribute(TosMatch.Service.class, "service");
        // The Integer that is read is unboxed into an int, so a null result would throw
        // NullPointerException.
        int value = in.getAttribute(Integer.class, "value");
        return new TosMatch(service, value);
    }

    @Override
    public void write(OutputElement out, TosMatch tm) throws XMLStreamException {
        out.setAttribute(TosMatch.Service.class, "service", tm.getService());
        out.setAttribute(Integer.class, "value", tm.getValue());
    }
}
