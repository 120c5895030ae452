/*
 * Replaces the TOTAL_BYTES_EXP field's value with the out-byte count that
 * NetFlowEntryBusinessLogic.getOutByte computes from the entry's record.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class TotalBytesMapper implements FlexFieldMapper {
    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        return SnmpInfoElements.TOTAL_BYTES_EXP.getId().equals(flexFlowTemplateField.getInfoElementId());
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry dataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        // The result comes from the record itself, so it does not depend on the value passed in by
        // earlier steps.
        return NetFlowEntryBusinessLogic.getOutByte(dataEntry.getFlexDataRecord());
    }
}
