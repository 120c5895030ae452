/*
 * A derived field that ignores its own bytes and takes its value from the VXLAN VN name ghost
 * value stored on the record of the FlexDataEntry passed to setFlexDataEntry. That call must come
 * before getObjectValue; until then getObjectValue returns null.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFVnName extends AbstractFlexFlowFieldValue<String, String>
    implements FlexFlowFieldDerivedValue<String, String> {

  private static final Logger LOGGER = LogManager.getLogger();

  private String vnName;

  public FFVnName(byte[] value) {
    super(value);
  }

  @Override
  public void setFlexDataEntry(FlexDataEntry entry) {

    FlexDataRecord flexDataRecord = entry.getFlexDataRecord();

    // Reads the name from the entry's record rather than from the bytes passed to the constructor.
    String vnNameFromDataRecord = flexDataRecord.readGhostValue(SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME);

    if (vnNameFromDataRecord != null) {
      vnName = vnNameFromDataRecord;
    } else {
      // A missing ghost value becomes an empty string, so once the entry is set, getObjectValue
      // does not return null.
      vnName = "";
    }
  }

  @Override
  public void setInfoElementId(InfoElementId infoElementId) {
    // no-op
  }

  @Override
  public FlexFlowFieldValue<String, String> newInstance(byte[] value) {
    return new FFVnName(value);
  }

  @Override
  public String getObjectValue() {
    return vnName;
  }

  @Override
  public String getRawValue() {
    // This field has no raw form, so this always returns null.
    return null;
  }
}
