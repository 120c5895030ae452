package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;

/**
 * This interface defines a mechanism to set services required
 * for derived keys extractors.
 */
public interface DerivedKeysExtractorsServiceSetter {
  /**
   * Sets the services for derived keys extractors.
   *
   * @param siteResolver The {@link SiteResolver} that will be used to resolve sites.
   * @param countryLookup The {@link CountryLookup} that will be used to resolve country names.
   */

  void setServices(SiteResolver siteResolver, CountryLookup countryLookup,
                   CustomApplicationResolver customApplicationResolver,
                   ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                   NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                   PortAssignmentsManager portAssignmentsManager, Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                   ApplicationProjectionFilter applicationProjectionFilter);
}
