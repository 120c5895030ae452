/*
 * Orders flex data entries by their device site field, which is read from each entry's data record
 * as raw bytes and compared lexicographically as strings.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Comparator;

public class SiteComparator implements Comparator<FlexDataEntry> {
    @Override
    public int compare(FlexDataEntry b1, FlexDataEntry b2) {
        InfoElement<String> site = SnmpInfoElements.LIVEACTION_DEVICE_SITE;
        // The site element is resolved per record against its own template's flow version, so the
        // two entries may store the site under different field ids.
        InfoElement<?> o1IE = SnmpInfoElements.getInfoElement(b1.getDataRecord().getTemplate().getFlowVersion(), site);
        InfoElement<?> o2IE = SnmpInfoElements.getInfoElement(b2.getDataRecord().getTemplate().getFlowVersion(), site);

        ByteBuffer value1 = b1.getDataRecord().getFieldDataOrNull(o1IE.getId());
        ByteBuffer value2 = b2.getDataRecord().getFieldDataOrNull(o2IE.getId());
        if (value1 != null && value2 != null) {
            // The bytes are decoded with the platform default charset.
            String site1 = new String(value1.toByteArray());
            String site2 = new String(value2.toByteArray());
            return site1.compareTo(site2);
        }
        // If either entry lacks the site field, the pair compares as equal whatever the other
        // holds.
        return 0;
    }
}
