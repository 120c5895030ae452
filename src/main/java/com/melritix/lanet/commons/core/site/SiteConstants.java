/*
 * Holds the shared site constants: the Unspecified pseudo-site, the All Sites label, a default id,
 * and the set of names for the two pseudo-sites.
 */
package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.CollectionUtils;

import java.util.Set;

public class SiteConstants {

  public static final Site UNSPECIFIED_SITE = new Site("Unspecified", "Unspecified");
  public static final String ALL_SITES = "All Sites (All Devices)";

  public static final String DEFAULT_ID = "default";

  public static final Set<String> SPECIAL_CASED_SITE_NAMES =
      CollectionUtils.toImmutableSet(ALL_SITES, UNSPECIFIED_SITE.getSiteName());

}
