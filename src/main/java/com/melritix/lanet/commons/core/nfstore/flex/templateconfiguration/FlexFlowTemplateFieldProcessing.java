/*
 * Resolves the value of one template field for a single flow entry. Statically defined fields are
 * read by invoking the field's getter on the entry. Other fields build an empty instance of the
 * field's return type, then either wrap the raw info element bytes or pass that instance to the
 * getter. Derived results then receive the entry and info element id, and mapped results receive
 * an options mapper found by technology name, then device serial, then exporter id. Any exception
 * is logged and the result becomes null.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFByteArray;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldDerivedValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldMappedValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowTemplateFieldProcessing implements Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    public Object processFieldForEntry(FlexFlowTemplateField field, NetFlowEntry entry, FlexFlowOptionsManager optionsManager) {
        FlowTechnologyType flowTechnologyType = NFUtils.getFlowTechnologyTypeOrUnknown(entry);
        // Stored on the entry before any getter is invoked by reflection below, so the entry
        // already carries the manager and the resolved technology type while its value is read.
        entry.setFlexFlowOptionsManager(optionsManager);
        entry.setFlowTechnologyType(flowTechnologyType);

        try {
            Object returnedObject = null;

            // If the field is statically defined, then field's get method is called to get the value.
            if (field.isStaticallyDefined()) {
                // Reflection treats a null argument array as no arguments, so the getter is called
                // with none.
                Object[] nulls = null;
                returnedObject = field.getFieldValueMethod().invoke(entry, nulls);
            } else {
                // Builds a throwaway instance through the return type's byte[] constructor with an
                // empty array, used to test its kind and as the value passed to the getter; a type
                // lacking that constructor throws and ends in the catch below.
                FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) field.getReturnType().getConstructor(new Class<?>[]
                        {byte[].class}).newInstance(new Object[]
                        {
                                new byte[]
                                        {}
                        }
                );

                // Test if the field is of type FFByteArray, otherwise just assume that it is to be interpreted as an info element.
                if (ffValue instanceof FFByteArray) {
                    // A null result means the record lacks this element, and the field then
                    // resolves to null.
                    byte[] byteArray = FlexEntryUtil.getInfoElementByteArrayOrNull(field.getInfoElementId(), entry.getDataRecord());
                    if (byteArray != null) {
                        returnedObject = new FFByteArray(byteArray);
                    }
                } else {
                    returnedObject = field.getFieldValueMethod().invoke(entry, SnmpInfoElements.getInfoElementMap().get(field.getInfoElementId()), ffValue);

                    // If the getter yields nothing for a derived type, the empty instance itself
                    // is returned, carrying the entry and info element id.
                    if (returnedObject == null && ffValue instanceof FlexFlowFieldDerivedValue) {
                        ((FlexFlowFieldDerivedValue) ffValue).setFlexDataEntry(entry);
                        ((FlexFlowFieldDerivedValue) ffValue).setInfoElementId(field.getInfoElementId());
                        returnedObject = ffValue;
                    }
                }
            }

            // Derived values need the entry and info element id to compute their value.
            if (returnedObject instanceof FlexFlowFieldDerivedValue) {
                ((FlexFlowFieldDerivedValue) returnedObject).setFlexDataEntry(entry);
                ((FlexFlowFieldDerivedValue) returnedObject).setInfoElementId(field.getInfoElementId());
            }

            // Setup the mapper in the returned object.
            if (optionsManager != null) {
                // The first lookup is keyed by the technology's display name and the field's info
                // element id; a result that is not a mapped value gets no mapper even when one is
                // found.
                FlexFlowOptionsMapper mapper = optionsManager.getMapping(flowTechnologyType.getDisplayName(), field.getInfoElementId());
                if (mapper != null && returnedObject instanceof FlexFlowFieldMappedValue) {
                    ((FlexFlowFieldMappedValue) returnedObject).setFlexFlowOptionsMapper(mapper);
                }

                // If the mapper was not found using the flow technology type, we try using the device serial.
                if (mapper == null) {
                    // The second lookup uses the entry's device serial with the ALL technology
                    // name.
                    mapper = optionsManager.getMapping(entry.getDeviceSerial(), FlowTechnologyType.ALL.getDisplayName(), field.getInfoElementId());
                    if (mapper != null) {
                        if (returnedObject instanceof FlexFlowFieldMappedValue) {
                            ((FlexFlowFieldMappedValue) returnedObject).setFlexFlowOptionsMapper(mapper);
                        }
                    }
                    // If the exporter_id information element is present in the flow data record, check the options map
                    // to see if anything matches.
                    else if (entry.getDataRecord().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
                        // The third lookup turns the record's exporter id into a device serial and
                        // tries again with ALL; if that also finds nothing, the result is returned
                        // without a mapper.
                        ExporterId exporterId = new ExporterId(entry.getDataRecord().readFieldValue(SnmpInfoElements.EXPORTER_ID));
                        mapper = optionsManager.getMapping(exporterId.toDeviceSerial(), FlowTechnologyType.ALL.getDisplayName(), field.getInfoElementId());
                        if (mapper != null && returnedObject instanceof FlexFlowFieldMappedValue) {
                            ((FlexFlowFieldMappedValue) returnedObject).setFlexFlowOptionsMapper(mapper);
                        }
                    }
                }
            }

            return returnedObject;
        } catch (Exception e) {
            // Any exception from reflection, construction or lookup is logged with an empty
            // message and falls through to return null, so callers cannot tell a failure from a
            // missing value.
            LOGGER.error("", e);
        }

        return null;
    }
}
