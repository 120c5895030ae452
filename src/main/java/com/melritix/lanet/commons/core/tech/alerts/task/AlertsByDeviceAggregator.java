/*
 * Merges records that share a device serial into one record per device, taking the maximum of one
 * unsigned-integer field and the sum of six unsigned-long fields. The constructor fills the two
 * field lists and builds the template from them once. The base class later reads that template and
 * the ids from the same lists through the overridden getters when aggregate runs, so every summed
 * or maxed id is sure to exist in the template, as the base class requires.
 */
package com.melritix.lanet.commons.core.tech.alerts.task;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsByDeviceAggregator extends BasicServerAggregator<DeviceSerial> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Filled only in the constructor; each element here gets both a template field and an
     * aggregation rule, so the two cannot drift apart.
     */
    private final List<InfoElement<UnsignedLong>> sumFieldTypes = new ArrayList<>();
    private final List<InfoElement<UnsignedInteger>> maxFieldTypes = new ArrayList<>();

    private final Template template;

    public AlertsByDeviceAggregator() {
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);

        // Add the MaxFields:
        maxFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.LIVEACTION_STATUS_MAPPED
        ));
        for (InfoElement<UnsignedInteger> infoElement : maxFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        // Add the SumFields:
        sumFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS,
                SnmpInfoElements.LIVEACTION_INTERFACE_DOWN_ALERTS,
                SnmpInfoElements.LIVEACTION_INTERFACE_ERRORS_ALERTS,
                SnmpInfoElements.LIVEACTION_CONGESTION_DROPS,
                SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS,
                SnmpInfoElements.LIVEACTION_ALERT_OTHER
        ));
        for (InfoElement<UnsignedLong> infoElement : sumFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        // Built once per instance and returned by getTemplate to every aggregate call.
        template = templateBuilder.build();
    }

    @Override
    public Template getTemplate() {
        return template;
    }

    @Override
    protected List<InfoElementId> getSumFields() {
        // A new id list is built on each call; the base class reads it once per aggregate run.
        List<InfoElementId> summedIds = sumFieldTypes.stream().map(x -> x.getId()).collect(Collectors.toList());
        return summedIds;
    }

    @Override
    protected List<InfoElementId> getMaxFields() {
        List<InfoElementId> maxIds = maxFieldTypes.stream().map(x -> x.getId()).collect(Collectors.toList());
        return maxIds;
    }

    @Override
    protected DeviceSerial getKey(FlexDataEntry flexDataEntry) {
        // Keying on the device serial yields one merged entry per device; if this returns null,
        // the base class logs an error and skips the entry.
        return flexDataEntry.getDeviceSerial();
    }
}
