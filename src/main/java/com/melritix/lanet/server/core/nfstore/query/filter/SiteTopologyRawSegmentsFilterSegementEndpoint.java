/*
 * A value key for one side of a segment: an exporter, a direction tag given by the interface info
 * element, and an interface index. Instances come only from the two factories, which fix the tag
 * to the inbound or outbound interface element. Equality and hashing compare that element by id,
 * so keys built in separate lookups match inside a HashSet.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * An endpoint for a {@link SiteTopologyRawSegmentsFilter}
 **/
@Immutable
public class SiteTopologyRawSegmentsFilterSegementEndpoint implements Serializable {
    private final ExporterId exporterId;

    private final InfoElement<UnsignedInteger> infoElement;

    private final UnsignedInteger interfaceIndex;

    /**
     * exporterId and the element must be non-null, but interfaceIndex may be null, which equals
     * and hashCode treat as a value of its own.
     */
    private SiteTopologyRawSegmentsFilterSegementEndpoint(ExporterId exporterId, InfoElement<UnsignedInteger> interfaceInfoElement, UnsignedInteger interfaceIndex) {
        ValidationUtils.checkNull(exporterId);
        ValidationUtils.checkNull(interfaceInfoElement);

        this.exporterId = exporterId;
        this.infoElement = interfaceInfoElement;
        this.interfaceIndex = interfaceIndex;
    }

    /**
     * Inbound side, tagged with the input interface index element.
     */
    public static SiteTopologyRawSegmentsFilterSegementEndpoint makeInboundInterface(ExporterId exporterId, UnsignedInteger interfaceIndex) {
        return new SiteTopologyRawSegmentsFilterSegementEndpoint(exporterId, SnmpInfoElements.INTERFACE_INDEX, interfaceIndex);
    }

    /**
     * Outbound side, tagged with the output interface element.
     */
    public static SiteTopologyRawSegmentsFilterSegementEndpoint makeOutboundInterface(ExporterId exporterId, UnsignedInteger interfaceIndex) {
        return new SiteTopologyRawSegmentsFilterSegementEndpoint(exporterId, SnmpInfoElements.OUTPUT_SNMP, interfaceIndex);
    }

    public ExporterId getExporterId() {
        return exporterId;
    }

    public InfoElement<UnsignedInteger> getInfoElement() {
        return infoElement;
    }

    public UnsignedInteger getInterfaceIndex() {
        return interfaceIndex;
    }

    /**
     * Uses the element's id, as equals does, so equal keys hash alike; e.g. field hashes h1, h2,
     * h3 combine as 31*(31*(31+h1)+h2)+h3.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((exporterId == null) ? 0 : exporterId.hashCode());
        result = prime * result + ((infoElement == null) ? 0 : infoElement.getId().hashCode());
        result = prime * result + ((interfaceIndex == null) ? 0 : interfaceIndex.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Exact class comparison, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }

        SiteTopologyRawSegmentsFilterSegementEndpoint other = (SiteTopologyRawSegmentsFilterSegementEndpoint) obj;

        if (exporterId == null) {
            if (other.exporterId != null) {
                return false;
            }
        } else if (!exporterId.equals(other.exporterId)) {
            return false;
        }

        if (infoElement == null) {
            if (other.infoElement != null) {
                return false;
            }
        } else if (!infoElement.getId().equals(other.infoElement.getId())) {
            return false;
        }

        if (interfaceIndex == null) {
            if (other.interfaceIndex != null) {
                return false;
            }
        } else if (!interfaceIndex.equals(other.interfaceIndex)) {
            return false;
        }

        return true;
    }
}
