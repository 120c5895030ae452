/*
 * Merges alerts-by-application rows that share an application name. The template matches the
 * output of the alerts-by-application task: the name first, then the counters. getSumFields names
 * the counters to sum, getMaxFields names none, and getKey reads the name used for grouping.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.alerts.task.BasicServerAggregator;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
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

public class AlertsByApplicationAggregator extends BasicServerAggregator<String> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The counter columns, listed in template order; getSumFields derives its ids from the same
     * list.
     */
    private final List<InfoElement<UnsignedLong>> sumFieldTypes;
    private final Template template;

    public AlertsByApplicationAggregator() {
        sumFieldTypes = new ArrayList<>();
        // Built once in the constructor, so every call to getTemplate returns the same instance.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME);
        sumFieldTypes.addAll(
            Arrays.asList(
                SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS
            )
        );
        for (final InfoElement<UnsignedLong> infoElement : sumFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        template = templateBuilder.build();
    }

    public Template getTemplate() {
        return template;
    }

    protected List<InfoElementId> getSumFields() {
        // Maps each counter element to its id, so summing covers exactly the template's counter
        // columns.
        List<InfoElementId> summedIds = sumFieldTypes.stream()
            .map(infoElement -> infoElement.getId())
            .collect(Collectors.toList());
        return summedIds;
    }

    protected List<InfoElementId> getMaxFields() {
        // Returns null rather than a list; no column here is combined by maximum.
        return null;
    }

    @Override
    protected String getKey(FlexDataEntry flexDataEntry) {
        String applicationName = null;
        try {
            // If the name cannot be read, the error is logged and null is returned as the key.
            applicationName = flexDataEntry.getDataRecord().readFieldValue(SnmpInfoElements.APPLICATION_NAME);
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("Unable to read application name", e);
        }
        return applicationName;
    }

}
