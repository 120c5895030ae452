/*
 * Matches a flow record when its exporter id equals one fixed id. That id is given directly or
 * derived from a device serial through ExporterId.fromDeviceSerial. validate reads the record's id
 * through getExporterIdValue and compares it with getExporterIdMatchValue.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

public class ExporterIdValidator implements Validator<NFValueObject> {

    private final ExporterId exporterIdFilterValue;
    
    public ExporterIdValidator(DeviceSerial deviceSerialFilterValue) {
        this.exporterIdFilterValue =  ExporterId.fromDeviceSerial(deviceSerialFilterValue);
    }

    /**
     * The id is stored as given, with no null check.
     */
    public ExporterIdValidator(ExporterId exporterIdFilterValue) {        
        this.exporterIdFilterValue = exporterIdFilterValue;        
    }
    
    public ExporterId getExporterIdMatchValue() {
        return exporterIdFilterValue;
    }

    public ExporterId getExporterIdValue(NFValueObject valueObject) {
        return valueObject.getExporterId();
    }
    
    /**
     * Fixed to true, so a record that carries no exporter id always passes this filter.
     */
    public boolean matchNoData() {
        return true;
    }
    
    @Override
    public boolean validate(NFValueObject t) {
        ExporterId exporterId = getExporterIdValue(t);
        if (exporterId != null) {
            return exporterId.equals(getExporterIdMatchValue());
        } else {
            return matchNoData();
        }                
    }
}
