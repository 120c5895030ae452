/*
 * One-method callback through which an implementing object receives a SiteResolver.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.lanet.commons.core.site.resolver.SiteResolver;

public interface SiteResolverServiceSetter {

  void setServices(SiteResolver siteResolver);

}
