/*
 * Accepts a flow record only when its DSCP value equals the one given at construction, and rejects
 * records with no DSCP value. Equality and hash code depend on that value alone.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;

import net.jcip.annotations.Immutable;

@Immutable
public class DscpFilter implements Filter {

    private final UnsignedByte dscpValue;

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // Null when the record carries no DSCP value.
        Byte dscp = NetFlowEntryBusinessLogic.getDscp(flexDataRecord);
        if (dscp == null) {
            return false;
        }
        // The Byte is unboxed and the unsigned value is narrowed with byteValue, so both sides are
        // compared as raw signed bytes.
        return dscp == dscpValue.byteValue();
    }

    /**
     * Create a DscpFilter
     *
     * @param dscpValue is the DSCP value to filter on.
     */
    public DscpFilter(UnsignedByte dscpValue) {
        ValidationUtils.checkNull(dscpValue);
        this.dscpValue = dscpValue;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // This filter doesn't use the country lookup
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Filters with the same DSCP value get the same hash, consistent with equals.
        result = prime * result + ((dscpValue == null) ? 0 : dscpValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a DscpFilter.
        if (getClass() != obj.getClass())
            return false;
        DscpFilter other = (DscpFilter) obj;
        if (dscpValue == null) {
            if (other.dscpValue != null)
                return false;
        } else if (!dscpValue.equals(other.dscpValue))
            return false;
        return true;
    }

}
