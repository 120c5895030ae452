package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.nfstore.query.filter.AnyMatchFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.VxxIdFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetFlow filter settings resolver for Vxx ID fields.
 */
public class NFDisplayFilterVxxIdResolver {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Resolves the specified Vxx ID <code>flexFilterElement</code> to a corresponding NF display filter using this field value as a query filter
   * source.
   *
   * @param vxxFilterElements the list of <code>FlexFilterElement</code> instances, holding numbers or numeric strings, used for filtering.
   * @return list containing a single <code>NFDisplayFilterSettingsEntry</code> instance for resolving a Vxx ID.
   */
  public List<NFDisplayFilterSettingsEntry> resolveValueToNFDisplayFilterEntries(
    List<FlexFilterElement<?>> vxxFilterElements
  ) {
    // The list is not null-checked, so a null list throws NullPointerException in the loop.
    List<Filter> vxxIdFilters = new ArrayList<>();

    for (FlexFilterElement<?> vxxFilterElement : vxxFilterElements) {
      Object value = vxxFilterElement.getValue();
      if (value instanceof Number) {
        // intValue() truncates fractions and wraps longs outside the int range. For example,
        // 2147483648L becomes -2147483648.
        int vxxId = ((Number) value).intValue();
        vxxIdFilters.add(new VxxIdFilter(vxxId));
      } else if (value instanceof String) {
        try {
          // Strings with whitespace or a decimal point fail to parse and are skipped with a
          // warning. Other value types are skipped without any log.
          int vxxId = Integer.parseInt((String) value);
          vxxIdFilters.add(new VxxIdFilter(vxxId));
        } catch (NumberFormatException e) {
          LOGGER.warn("Unable to create filter, cannot convert " + value + " to number.");
        }
      }
    }

    // The filter is built even when vxxIdFilters is empty, so the result always holds exactly one
    // entry.
    Filter filter = new AnyMatchFilter(vxxIdFilters);
    NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
    nfFilterEntry.setFilters(Arrays.asList(filter));

    // The only filter entry we got for resolving is the Vxx ID...so return a list containing that only.
    return Collections.singletonList(nfFilterEntry);
  }
}
