/*
 * Turns each VNI filter element into a VxlanVniFilter and joins them into one AnyMatchFilter,
 * wrapped in a single display filter settings entry marked FilterOn.FILTER. Element values may be
 * numbers or numeric strings.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.nfstore.query.filter.AnyMatchFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.VxlanVniFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDisplayFilterVxlanVniResolver {

  private static final Logger LOGGER = LogManager.getLogger();

  public List<NFDisplayFilterSettingsEntry> resolveNameToNFDisplayFilterEntries(
    List<FlexFilterElement<?>> vniFilterElements
  ) {
    ValidationUtils.checkNull(vniFilterElements);

    List<NFDisplayFilterSettingsEntry> filterEntries = new ArrayList<>();
    List<Filter> vniFilters = new ArrayList<>();

    for (FlexFilterElement<?> vniFilterElement : vniFilterElements) {
      Object value = vniFilterElement.getValue();
      // Any Number is narrowed by intValue, so 5000L gives 5000 and 12.7 gives 12. Values that are
      // neither Number nor String, including null, are skipped without a log.
      if (value instanceof Number) {
        int vni = ((Number) value).intValue();
        vniFilters.add(new VxlanVniFilter(vni));
      } else if (value instanceof String) {
        try {
          int vni = Integer.parseInt((String) value);
          vniFilters.add(new VxlanVniFilter(vni));
        } catch (NumberFormatException e) {
          // Strings such as "abc" or "9999999999" (past int range) end up here; they are logged
          // and skipped, and the remaining elements are still used.
          LOGGER.warn("Unable to create filter, cannot convert " + value + " to number.");
        }
      }
    }

    // The entry is built even when vniFilters is empty, so the returned list always holds exactly
    // one entry.
    Filter filter = new AnyMatchFilter(vniFilters);
    NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
    nfFilterEntry.setFilters(Arrays.asList(filter));
    filterEntries.add(nfFilterEntry);

    return filterEntries;
  }
}
