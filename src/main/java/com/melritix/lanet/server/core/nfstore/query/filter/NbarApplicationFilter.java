package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link Filter} that accepts {@link FlexDataRecord}s whose applicationId is in the specified application group.
 *
 * <p>This is used to filter flows whose application ID was identified by NBAR.
 */
public class NbarApplicationFilter implements Filter, Serializable {

    private final Set<Integer> applicationNbarIds = new HashSet<>();

    public NbarApplicationFilter(Set<Integer> applicationNbarIds) {
        // The ids are copied into this filter's own set, so later changes to the caller's set do
        // not affect matching.
        this.applicationNbarIds.addAll(applicationNbarIds);
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // An empty id set rejects every record.
        if (!applicationNbarIds.isEmpty()) {
            ByteBuffer applicationIdByteBuffer = DataRecordExtractors.APPLICATION_ID_BYTES.extract(flexDataRecord.getDataRecord());
            // Ensure we have the first 4 bytes, where NBAR Id is set.
            boolean hasNbarId = applicationIdByteBuffer != null && applicationIdByteBuffer.length() >= 4;
            // The length check comes before getInt(0), so a shorter or missing application id is
            // rejected instead of being read past its end.
            if (hasNbarId) {
                int applicationId = applicationIdByteBuffer.getInt(0);
                // A value of -1 in the id slot is never matched, even if -1 is in the id set.
                if (applicationId != -1) {
                    boolean isInApplicationGroupViaNbar = applicationNbarIds.contains(applicationId);
                    if (isInApplicationGroupViaNbar) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // Nothing
    }

    @Override
    public boolean isValid() {
        return false;
    }

}
