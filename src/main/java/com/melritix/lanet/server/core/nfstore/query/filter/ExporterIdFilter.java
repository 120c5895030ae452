/*
 * Accepts a flow record only when its exporter-id field holds the same data as the exporter id
 * given at construction. A record whose field cannot be read as valid data is rejected rather than
 * failing the query.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import net.jcip.annotations.Immutable;

/**
 * Filter to accept only flows from a specific NetFlow exporter
 */
@Immutable
public class ExporterIdFilter implements Filter {

    private final ExporterId exporterId;

    public ExporterIdFilter(ExporterId exporterId) {
        ValidationUtils.checkNull(exporterId);
        this.exporterId = exporterId;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        try {
            // Yields null when the record has no exporter-id field.
            ByteBuffer exporterIdData = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
            // The cast makes this call the equals(Object) method; the stored data is the receiver,
            // so a missing field value is only passed as the argument and never dereferenced.
            return ((Object) exporterId.getData()).equals(exporterIdData);
        } catch (InvalidDataException e) {
            // An unreadable field counts as a non-match.
            return false;
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // This filter doesn't use the country lookup
    }
}
