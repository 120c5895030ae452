/*
 * A source country field that falls back to the country of the entry's source IP address when
 * FFCountry yields none and the attached entry is a NetFlowEntry.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

public class FFSourceCountry extends FFCountry {

    public FFSourceCountry(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_SRC_COUNTRY, value);
    }

    @Override
    public LiveActionCountry getObjectValue() {
        LiveActionCountry defaultCountry = super.getObjectValue();
        if (defaultCountry == null && this.entry != null && this.entry instanceof NetFlowEntry) {
            NetFlowEntry netFlowEntry = (NetFlowEntry) this.entry;
            if (netFlowEntry.getSrcIPAddress() != null) {
                // Stores the looked-up country in the inherited country field before returning it.
                // A null from getCountry is returned as is.
                country = netFlowEntry.getSrcIPAddress().getCountry();
                return country;
            }
        }
        return defaultCountry;
    }
}
