/*
 * Accepts flow records whose protocol field holds exactly the configured byte. accept chooses the
 * protocol information element from the record template's flow version, reads the field, and
 * compares byte values. A field that is absent or cannot be read rejects the record. equals and
 * hashCode depend only on protocolValue.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import net.jcip.annotations.Immutable;

/**
 * A {@link Filter} that accepts {@link FlexDataRecord}s whose protocol value is the same as the one set in the filter.
 *
 */
@Immutable
public class ProtocolFilter implements Filter {

    private final UnsignedByte protocolValue;

    public ProtocolFilter(UnsignedByte protocolValue) {
        ValidationUtils.checkNull(protocolValue);
        this.protocolValue = protocolValue;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // IPFIX templates use the IPFIX protocol element, and every other flow version falls
        // through to the v9 element.
        InfoElement<UnsignedByte> protocolInfoElement = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.PROTOCOL : SnmpInfoElementsV9.PROTOCOL;
        try {
            UnsignedByte protocolValueFromRecord = flexDataRecord.readFieldValueOrNull(protocolInfoElement);
            // A record without the field yields null here and is rejected rather than compared.
            if (protocolValueFromRecord == null) {
                return false;
            }
            // Both sides are reduced to byteValue, so the match is on the same 8-bit value
            // whichever way UnsignedByte presents it.
            return protocolValueFromRecord.byteValue() == protocolValue.byteValue();
        } catch (InvalidDataException e) {
            // A field that cannot be decoded rejects just this record instead of propagating the
            // exception to the caller.
            return false;
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // nothing
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((protocolValue == null) ? 0 : protocolValue.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        ProtocolFilter other = (ProtocolFilter) obj;
        if (protocolValue == null) {
            if (other.protocolValue != null) {
                return false;
            }
        } else if (!protocolValue.equals(other.protocolValue)) {
            return false;
        }
        return true;
    }
}
