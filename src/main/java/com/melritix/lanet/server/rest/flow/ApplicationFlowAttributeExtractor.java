/*
 * Turns a flow data record into a topology flow attribute made from the record's application name
 * and application group, usable wherever a Function over records is expected.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.responses.topology.application.TopologyFlowAttribute;

import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationFlowAttributeExtractor implements Function<DataRecord, TopologyFlowAttribute> {

    private static final Logger LOGGER = LogManager.getLogger();

    public ApplicationFlowAttributeExtractor() {
        // Intentionally left blank.
    }

    /**
     * Returns null for a null record, for a record with no application name, or when reading a
     * field fails, which is logged. Otherwise the application name fills the first two constructor
     * arguments, and the group may be null.
     */
    @Override
    public TopologyFlowAttribute apply(DataRecord dataRecord) {
        if (null != dataRecord) {
            try {
                final String applicationName = dataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                final String appGroup = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP);
                if (null == applicationName) {
                    return null;
                }
                return new TopologyFlowAttribute(applicationName, applicationName, appGroup);
            } catch (InvalidDataException e) {
                LOGGER.error("An exception occurred while attempting to extract the flow attribute value from a data record.", e);
            }
        }
        return null;
    }
}
