/*
 * Builds the IPFIX pieces for interface bandwidth data: a template of three 4-byte fields for
 * interface index, input bit rate and output bit rate, and data records that fill those fields
 * through a DataRecordBuilder. BandwidthStoreInserter creates one template per device and then one
 * record per interface through these methods.
 */
package com.melritix.lanet.server.poller.processor;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class InterfaceBandwidthProcessorUtils {
    private InterfaceBandwidthProcessorUtils() {
    }

    /**
     * The caller supplies the template id; the order of the addField calls fixes the field order
     * of every record built against this template.
     */
    public static Template createFlowTemplate(int templateId) {
        final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);

        builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);
        builder.addField(SnmpInfoElements.DERIVED_IF_IN_BIT_RATE.getId(), 4);
        builder.addField(SnmpInfoElements.DERIVED_IF_OUT_BIT_RATE.getId(), 4);

        return builder.build();
    }

    /**
     * The builder is reused across calls, one per device in BandwidthStoreInserter, so each call
     * sets all three fields before buildStruct. The rates go into the 4-byte fields as floats.
     */
    public static FlowStruct createBandwidthRecord(DataRecordBuilder builder, Template template, int ifIndex, float rateIn, float rateOut) throws InvalidDataException {
        ValidationUtils.checkNull(builder);
        ValidationUtils.checkNull(template);

        builder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        builder.addFieldValue(SnmpInfoElements.DERIVED_IF_IN_BIT_RATE.getId(), rateIn);
        builder.addFieldValue(SnmpInfoElements.DERIVED_IF_OUT_BIT_RATE.getId(), rateOut);

        return builder.buildStruct();
    }
}
