/*
 * Holds a wireless SSID flow field whose value starts as the trimmed string of its bytes and can
 * be replaced by an SSID looked up through the WLAN SSID ID. The lookup needs both a FlexDataEntry
 * and an options mapper. Each of the two setters stores its argument and retries the lookup, so
 * they may be called in either order, and the lookup takes effect once both are set. All three
 * getters return the same current string.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SSID can either be obtained in a field value, or has to be derived from the WLAN SSID ID.
 */
public class FFSsid extends AbstractFlexFlowFieldValue<String, String>
        implements FlexFlowFieldDerivedValue<String, String>, FlexFlowFieldMappedValue<String, String, String> {

    private static final Logger LOGGER = LogManager.getLogger();

    private FlexDataEntry flexDataEntry;
    private FlexFlowOptionsMapper<UnsignedShort> flexFlowOptionsMapper;
    private String ssid;

    public FFSsid(byte[] value) {
        super(value);
        // Platform default charset; trim strips surrounding whitespace and NUL padding.
        this.ssid = new String(value).trim();
    }

    @Override
    public void setFlexDataEntry(final FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);
        this.flexDataEntry = entry;
        assignDerivedMappedValue();
    }

    @Override
    public void setFlexFlowOptionsMapper(final FlexFlowOptionsMapper flexFlowOptionsMapper) {
        this.flexFlowOptionsMapper = flexFlowOptionsMapper;
        assignDerivedMappedValue();
    }

    @Override
    public void setInfoElementId(final InfoElementId infoElementId) {

    }

    @Override
    public FlexFlowFieldValue<String, String> newInstance(byte[] value) {
        ValidationUtils.checkNull(value);
        return new FFSsid(value);
    }

    @Override
    public String getObjectValue() {
        return ssid;
    }

    @Override
    public String getRawValue() {
        // Returns the same value as getObjectValue, so after a successful lookup the raw value is
        // the mapped SSID, not the text of the bytes.
        return ssid;
    }

    @Override
    public String getMappedObjectValue() {
        return ssid;
    }

    /**
     * Each step stops at the first null: no SSID ID in the record, no options entry for that ID,
     * or no SSID in that entry leaves the current string unchanged.
     */
    private void assignDerivedMappedValue() {
        if (flexDataEntry != null && flexFlowOptionsMapper != null) {
            final UnsignedShort ssidId = DataRecordExtractors.WLAN_SSID_ID.extract(flexDataEntry.getDataRecord());
            if (ssidId != null) {
                final Map<Object, NetFlowEntry> optionsMap = flexFlowOptionsMapper.getOptionsMap();
                final NetFlowEntry mappedEntry = optionsMap.get(new FFDefaultShortValue(ssidId.getUnsignedValue()));
                if (mappedEntry != null) {
                    final String ssid = DataRecordExtractors.WIRELESS_SSID.extract(mappedEntry.getDataRecord());
                    if (ssid != null) {
                        this.ssid = ssid;
                    }
                }
            }
        }
    }
}
