/*
 * Describes one decoded flow record as seen by its readers: an identity, the underlying record,
 * its exporter, device and band path, its timestamp and its template. getFieldValue reads a single
 * field by info element and returns it wrapped in a new value built from the given prototype.
 */
package com.melritix.lanet.commons.core.data.flex;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

public interface FlexDataEntry extends Serializable {

    UUID getId();
    DataRecord getDataRecord();
    FlexDataRecord getFlexDataRecord();
    BandPath<String, ExporterId> getBandPath();
    ExporterId getExporterId();
    DeviceSerial getDeviceSerial();
    long getTime();
    Collection<InfoElementId> getTemplate();
    /**
     * FlexDataEntryImpl builds this as the record's source id and template id joined by a hyphen.
     */
    String getTemplateId();
    <T, V, E> FlexFlowFieldValue<V, E> getFieldValue(InfoElement<T> element, FlexFlowFieldValue<V, E> instance);
}
