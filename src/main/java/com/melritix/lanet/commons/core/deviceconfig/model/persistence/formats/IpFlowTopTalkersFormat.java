/*
 * Converts an IpFlowTopTalkers to and from an element with a numTopTalkers integer and a
 * sortByPackets boolean. newInstance limits the element to those two names, reads both with no
 * fallback and passes them to the constructor; write emits them from the matching getters.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpFlowTopTalkersFormat extends XmlFormat<IpFlowTopTalkers> {
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("numTopTalkers", "sortByPackets");

    public IpFlowTopTalkersFormat() {
        super(IpFlowTopTalkers.class);
    }

    @Override
    public IpFlowTopTalkers newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Both values are unboxed into primitives, so a null result from either read would throw
        // NullPointerException.
        int numTopTalkers = in.getAttribute(Integer.class, "numTopTalkers");
        boolean sortByPackets = in.getAttribute(Boolean.class, "sortByPackets");

        return new IpFlowTopTalkers(numTopTalkers, sortByPackets);
    }

    @Override
    public void write(OutputElement out, IpFlowTopTalkers ipFTT) throws XMLStreamException {
        out.setAttribute(Integer.class, "numTopTalkers", ipFTT.getNumTopTalkers());
        out.setAttribute(Boolean.class, "sortByPackets", ipFTT.isSortByPackets());
    }
}
