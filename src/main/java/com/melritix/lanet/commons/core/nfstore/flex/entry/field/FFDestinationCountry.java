/*
 * Destination variant of FFCountry that reads the destination country element. When that field
 * gives no country and the entry is a NetFlowEntry, it uses the country of the flow's destination
 * IP address instead.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

public class FFDestinationCountry extends FFCountry {

    public FFDestinationCountry(byte[] value) {
        super(SnmpInfoElements.LIVEACTION_DST_COUNTRY, value);
    }

    @Override
    public LiveActionCountry getObjectValue() {
        LiveActionCountry defaultCountry = super.getObjectValue();
        // The fallback applies only once an entry has been set and is a NetFlowEntry.
        if (defaultCountry == null && entry != null && entry instanceof NetFlowEntry) {
            NetFlowEntry netFlowEntry = (NetFlowEntry) entry;
            if (netFlowEntry.getDstIPAddress() != null) {
                // Caches the fallback in the inherited field, so later calls return it through
                // super.getObjectValue.
                country = netFlowEntry.getDstIPAddress().getCountry();
                return country;
            }
        }
        return defaultCountry;
    }
}
