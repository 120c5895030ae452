/*
 * A derived field that builds a wireless username from other data and ignores its own bytes.
 * getRawValue reads the wireless client MAC field from the entry given to setFlexDataEntry and
 * uses that field value as a key into the options mapper's map. When the mapped object is a
 * NetFlowEntry, it reads that entry's username field. getObjectValue and getMappedObjectValue both
 * delegate to getRawValue, so each call repeats the lookup.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

public class FFWirelessUsername extends AbstractFlexFlowFieldValue<String, String> implements FlexFlowFieldMappedValue<String, String, String>, FlexFlowFieldDerivedValue<String, String>
{
  private FlexFlowOptionsMapper flexFlowOptionsMapper;
  private FlexDataEntry entry;

  /**
   * Holds the last username found and keeps it across calls: a later failed lookup returns the
   * earlier name, and the result is null if no name was ever found.
   */
  private String storedValue;

  public FFWirelessUsername(byte[] value) {
    super(value);
  }

  @Override
  public FlexFlowFieldValue<String, String> newInstance(byte[] value) {
    return new FFWirelessUsername(value);
  }

  @Override
  public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
    this.flexFlowOptionsMapper = flexFlowOptionsMapper;
  }

  @Override
  public String getMappedObjectValue() {
    return this.getObjectValue();
  }

  @Override
  public String getObjectValue()
  {
    return this.getRawValue();
  }

  @Override
  public String getRawValue() {
    FFMacAddress ffMacAddress = new FFMacAddress(new byte[0]);
    // entry is used without a null check, so setFlexDataEntry must have been called before any
    // value getter.
    FlexFlowFieldValue<MacAddress, Long> fieldValue = entry.getFieldValue(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS, ffMacAddress);

    // Look up the username in the options map, if one is available
    if (flexFlowOptionsMapper != null) {
      Map optionsMap = this.flexFlowOptionsMapper.getOptionsMap();
      MacAddress macAddress = fieldValue.getObjectValue();

      // The options map returns null for entries it doesn't contain
      Object mappedEntry = optionsMap.get(fieldValue);
      if (null != mappedEntry && mappedEntry instanceof NetFlowEntry) {
        // The username is read as a string field value; a null result leaves storedValue
        // unchanged.
        FlexFlowFieldValue<String, Long> usernameValue = ((NetFlowEntry) mappedEntry).getFieldValue(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME, new FFDefaultStringValue(new byte[0]));
        if (null != usernameValue) {
          storedValue = usernameValue.getObjectValue();
        }
      }
    }

    return storedValue;
  }

  @Override
  public void setFlexDataEntry(FlexDataEntry entry) {
    this.entry = entry;
  }

  @Override
  public void setInfoElementId(InfoElementId infoElementId) {
    //NOTHING
  }
}
