/*
 * Names the application of a flow. setFlexDataEntry resolves a DerivedApplication once from the
 * entry's flex record and keeps it. getObjectValue then returns that application's
 * source-annotated name, or, when none is resolved, a name built from the stored bytes by
 * NBAR_ID_TO_STRING, and the mapped value is the same string. getRawValue and the is...Application
 * checks read the derived application's source type, so they throw NullPointerException until one
 * is resolved. Ordering puts null names after non-null ones.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.tech.flow.extractor.ApplicationSourceType;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

/**
 * Application name derived from the flow record, annotated with its source.
 */
public class FFCombinedApplication extends AbstractFlexFlowFieldValue<String, Long>
        implements FlexFlowFieldDerivedValue<String, Long>, FlexFlowFieldMappedValue<String, String, Long>, Comparable<FFCombinedApplication> {

    private FlexDataEntry entry;
    /**
     * Resolved in setFlexDataEntry and read by getObjectValue, getRawValue and every source-type
     * check.
     */
    private DerivedApplication derivedApplication;

    public FFCombinedApplication(byte[] value) {
        super(value);
    }

    /**
     * Encodes the int through FFDataHelper so the byte-based fallback name can be built from it.
     */
    public FFCombinedApplication(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFCombinedApplication newInstance(byte[] value) {
        final FFCombinedApplication newInstance = new FFCombinedApplication(value);
        return newInstance;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        // A null entry clears the entry but keeps any DerivedApplication resolved earlier.
        if (this.entry == null) {
            return;
        }
        derivedApplication = FlexDataRecordExtractors.APPLICATION_MATCH_NAME.extract(this.entry.getFlexDataRecord());
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // nothing done
    }

    @Override
    public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
        // nothing done
    }

    @Override
    public Long getRawValue() {
        // Only NBAR-sourced applications yield an id, read from the APPLICATION_ID element; every
        // other source gives 0.
        if (derivedApplication.getSourceType().equals(ApplicationSourceType.NBAR)) {
            // Uses the stored entry, so for an NBAR source it must still be set.
            final ByteBuffer nbarId = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_ID).extract(entry.getFlexDataRecord().getDataRecord());
            return (long) FFDataHelper.byteBufferToInt(nbarId);
        }

        return 0L;
    }

    @Override
    public String getMappedObjectValue() {
        return getObjectValue();
    }

    public DerivedApplication getDerivedApplication() {
        return derivedApplication;
    }

    @Override
    public String getObjectValue() {
        if (derivedApplication != null) {
            return derivedApplication.getNameWithSourceAnnotation();
        }
        // Used when no entry was ever attached or the extraction returned null.
        return GeneralExtractors.NBAR_ID_TO_STRING.extract(getByteValue());
    }

    /**
     * Like the checks below, this compares one source type and throws NullPointerException when no
     * DerivedApplication is resolved.
     */
    public boolean isCustomApplication() {
        return derivedApplication.getSourceType().equals(ApplicationSourceType.CUSTOM);
    }

    public boolean isNbarApplication() {
        return derivedApplication.getSourceType().equals(ApplicationSourceType.NBAR);
    }

    public boolean isSmartProbeApplication() {
        return derivedApplication.getSourceType().equals(ApplicationSourceType.SMART_PROBE);
    }

    public boolean isNprobeApplication() {
        return derivedApplication.getSourceType().equals(ApplicationSourceType.NPROBE);
    }

    public boolean isPanApplication() {
        return derivedApplication.getSourceType().equals(ApplicationSourceType.PAN);
    }

    public boolean isPortApplication() {
        return derivedApplication.getSourceType().equals(ApplicationSourceType.IANA);
    }

    public boolean isDynamicCustomApplication() {
        return derivedApplication.getSourceType().equals(ApplicationSourceType.DYNAMIC_CUSTOM);
    }

    @Override
    public int compareTo(FFCombinedApplication o) {
        final String thisApp = getObjectValue();
        final String otherApp = o.getObjectValue();

        if (thisApp == otherApp) { // null == null or the same not null
            return 0;
        } else if (thisApp == null && otherApp != null) { // null sorts after not null
            return 1;
        } else if (thisApp != null && otherApp == null) { // not null sorts before null
            return -1;
        } else {
            // Case-sensitive natural order, so "Zoom" sorts before "apple".
            return thisApp.compareTo(otherApp);
        }
    }

}
