/*
 * A derived field whose value is not decoded from its bytes but taken from the whole flow entry
 * when setFlexDataEntry is called. getObjectValue returns null until that call, getRawValue
 * returns null, and the information element id is ignored.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;

public class FFOmniPeekCrossLaunch extends AbstractFlexFlowFieldValue<String, String>
        implements FlexFlowFieldDerivedValue<String, String> {
    private String crossLaunch;

    public FFOmniPeekCrossLaunch(byte[] value) {
        super(value);
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        // Each call replaces the cached string, so the value follows the entry that was set most
        // recently.
        this.crossLaunch = OmniHelperUtils.extractOmniCrosslaunch(entry);
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Nothing
    }

    @Override
    public FlexFlowFieldValue<String, String> newInstance(byte[] value) {
        return new FFOmniPeekCrossLaunch(value);
    }

    @Override
    public String getObjectValue() {
        return this.crossLaunch;
    }

    @Override
    public String getRawValue() {
        return null;
    }

}
