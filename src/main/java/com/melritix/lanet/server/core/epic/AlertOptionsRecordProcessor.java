/*
 * Builds a name lookup from options records. For each options record it sorts the template's
 * fields into identifier elements and a name value, then stores the name under a key made of the
 * exporter id plus the identifier values. The mapping passed to the constructor is shared and
 * changed in place. It is grouped first by the list of identifier elements and then by that key.
 * Non-options records are ignored, and read failures are logged and dropped.
 */
package com.melritix.lanet.server.core.epic;

import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataTypes;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.data.DataRecordProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertOptionsRecordProcessor implements DataRecordProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    private Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping;

    public AlertOptionsRecordProcessor(Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping) {
        this.optionsMapping = optionsMapping;
    }

    @Override
    public void processDataRecord(DataRecord optionsRecord) {
        if (optionsRecord.isOptionsRecord()) {
            try {
                List<BareTemplate.Field> fields = optionsRecord.getTemplate().getFields();

                List<InfoElement<?>> infoElements = new ArrayList<>();
                Map<InfoElementId, InfoElement<?>> infoElementMap = SnmpInfoElements.getInfoElementMap();
                String algoName = null;
                for (BareTemplate.Field field : fields) {
                    InfoElement<?> infoElement = infoElementMap.get(field.getInfoElementId());
                    // An APPLICATION_NAME identifier supplies the name rather than a key part. Any
                    // non-identifier string field also sets it, so with several such fields the
                    // last one read wins.
                    if (infoElement.getSemantics() == InfoElementSemantics.IDENTIFIER) {
                        if (infoElement.getId().equals(SnmpInfoElements.APPLICATION_NAME.getId())) {
                            algoName = (String) optionsRecord.readFieldValue(infoElement);
                        } else {
                            infoElements.add(infoElement);
                        }
                    } else {
                        if (infoElement.getFieldDataType().equals(IpfixDataTypes.STRING)) {
                            algoName = (String) optionsRecord.readFieldValue(infoElement);
                        }
                    }
                }

                // Without a name nothing is stored, even if identifiers were found.
                if (algoName != null) {
                    List<Object> algoKey = new ArrayList<>();
                    // The exporter id comes first, so the same identifier values from different
                    // exporters give different keys. For example, exporter 7 with identifier
                    // values 3 and eth0 gives the key [7, 3, eth0].
                    algoKey.add(optionsRecord.getExporterId());

                    for (InfoElement<?> infoElement : infoElements) {
                        algoKey.add(optionsRecord.readFieldValue(infoElement));
                    }

                    // The inner map is created on first use for this group of elements. A later
                    // record with an equal key replaces the earlier name.
                    Map<List<Object>, String> subMap = optionsMapping.get(infoElements);
                    if (subMap == null) {
                        subMap = new HashMap<>();
                        optionsMapping.put(infoElements, subMap);
                    }

                    subMap.put(algoKey, algoName);
                }

            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.warn("Unable to read options record for alertstore", e);
            }
        }
    }
}
