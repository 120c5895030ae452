/*
 * Accepts a flow record only when its service provider name equals the configured name. The name
 * comes from the first non-null of two record fields, and failing both from a lookup by the key
 * maker, which receives its services through setServices. A failure to read a field is logged and
 * rejects the record.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexServiceProviderKeyMaker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowSpFilter implements Filter {

  private final static Logger LOGGER = LogManager.getLogger();
  /**
   * One key maker per filter, created in the constructor; it answers the final lookup step.
   */
  private final FlexServiceProviderKeyMaker pfrv3ServiceProviderKeyMaker;
  private final String spName;

  public FlexFlowSpFilter(String spName) {
    ValidationUtils.checkNull(spName);
    this.spName = spName;
    pfrv3ServiceProviderKeyMaker = new FlexServiceProviderKeyMaker(
            false);
  }

  @Override
  public boolean accept(FlexDataRecord dataRecord) {
    try {
      // Fallback order: the service provider field, then the SP semantic field, then the key maker
      // lookup.
      String drSp = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER);
      if (drSp == null) {
        drSp = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC);
      }
      if (drSp == null) {
        drSp = pfrv3ServiceProviderKeyMaker.serviceProviderLookup(dataRecord);
      }
      // spName is never null, so a name still null after all three steps simply compares unequal
      // and rejects the record.
      return spName.equals(drSp);
    }
    catch (InvalidDataException e) {
      LOGGER.error("unable to extract service provider", e);
      // Unreadable data rejects the record instead of propagating the exception.
      return false;
    }
  }

  @Override
  public void setCountryLookup(CountryLookup countryLookup) {
    // unused
  }

  @Override
  public boolean isValid() {
    return false;
  }

  public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
                          DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                          CapacityService capacityService) {
    ValidationUtils.checkAllNull(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
    // Forwards the services to the key maker used by the lookup in accept.
    pfrv3ServiceProviderKeyMaker.setServices(userDefinedEntityProperties,
                                                        deviceToInterfaceInfoMap,
                                                        capacityService);
  }
}
