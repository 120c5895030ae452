/*
 * Applies a filter entry's settings to every settings entry of a master NFDisplayFilter, and lets
 * callers read, remove and copy out the result. For most filter kinds the incoming value replaces
 * the old one rather than being combined with it. mergeFilterEntry walks the incoming entry's
 * FilterOn set and writes each value into all master entries. It adds the FilterOn to each entry's
 * own set and, for most kinds, records the value in the inherited filterLinkedMap. getFilterOnSet
 * and getEntry read only the first master entry, so they rely on merge and removal keeping all
 * entries in step.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges filter entries into the entries of the master NFDisplayFilter, overwriting the settings
 * already present for the same FilterOn.
 */
public class OverwritingEntryMerger extends AbstractEntryMerger {
   /**
    * Both constructors hand the master to AbstractEntryMerger; masterFilter, masterEntry and
    * filterLinkedMap used below are inherited fields.
    */
   public OverwritingEntryMerger(NFDisplayFilterSettingsEntry masterEntry) {
      super(masterEntry);
   }

   public OverwritingEntryMerger(NFDisplayFilter masterFilter) {
      super(masterFilter);
   }

   /**
    * Each FilterOn in the incoming entry is handled in turn, and values with no branch here, such
    * as ASN, are skipped. Every branch loops over all master entries so they stay identical. A
    * master with no entries changes nothing except filterLinkedMap.
    */
   @Override
   public void mergeFilterEntry(NFDisplayFilterSettingsEntry entry) {
      Set<FilterOn> filterOnSet = entry.getFilterOnSet();

      for (FilterOn fo : filterOnSet) {
         // Only one address family survives: for an IPv4 match type the IPv6 filter stays null,
         // and for any other match type the IPv4 filter stays null. Both setters always run, so a
         // stale filter of the other family is cleared. Example: merging an IPv6 entry over a
         // master holding an IPv4 filter leaves ipv4Filter null and ipv6Filter set.
         if (fo == FilterOn.IP) {
            IpVersionMatchType ipMatchType = entry.getIpVersionMatchType();
            Ipv4AddressSourceDestinationFilter ipv4AddressFilter = null;
            Ipv6AddressSourceDestinationFilter ipv6AddressFilter = null;
            if (ipMatchType == IpVersionMatchType.IPv4) {
               ipv4AddressFilter = entry.getIpv4Filter();
            } else {
               ipv6AddressFilter = entry.getIpv6Filter();
            }

            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.getFilterOnSet().add(fo);
               se.setIpVersionMatchType(ipMatchType);
               se.setIpv4Filter(ipv4AddressFilter);
               se.setIpv6Filter(ipv6AddressFilter);
            }

            // Records whichever family was chosen; if both are null, null is stored under IP.
            filterLinkedMap.put(fo, ipv4AddressFilter != null ? ipv4AddressFilter : ipv6AddressFilter);

         } else if (fo == FilterOn.PROTOCOL_APPLICATION) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.setProtocolApplicationFilterEntryList(entry.getProtocolApplicationFilterEntryList());
               se.getFilterOnSet().add(fo);
            }
            filterLinkedMap.put(fo, entry.getProtocolApplicationFilterEntryList());

         } else if (fo == FilterOn.INTERFACE) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.setInterfaceFilter(entry.getInterfaceFilter());
               se.getFilterOnSet().add(fo);
            }
            filterLinkedMap.put(fo, entry.getInterfaceFilter());

         } else if (fo == FilterOn.DEVICE) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.setDeviceFilter(entry.getDeviceFilter());
               se.getFilterOnSet().add(fo);
            }
            filterLinkedMap.put(fo, entry.getDeviceFilter());

         } else if (fo == FilterOn.COUNTRY) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.setCountryFilter(entry.getCountryFilter());
               se.getFilterOnSet().add(fo);
            }
            filterLinkedMap.put(fo, entry.getCountryFilter());

         } else if (fo == FilterOn.DSCP) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.setDscpValue(entry.getDscpValue());
               se.getFilterOnSet().add(fo);
            }
            filterLinkedMap.put(fo, entry.getDscpValue());

         } else if (fo == FilterOn.SSRC) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.setSsrcFilter(entry.getSsrcFilter());
               se.getFilterOnSet().add(fo);
            }
            filterLinkedMap.put(fo, entry.getSsrcFilter());
         } else if (fo == FilterOn.NBAR_APPLICATION) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               se.setNbarApplicationFilter(entry.getNbarApplicationFilter());
               se.getFilterOnSet().add(fo);
            }
            filterLinkedMap.put(fo, entry.getNbarApplicationFilter());
         } else if (fo == FilterOn.DATA_RECORD) {
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               // Unlike the other kinds, the existing data record filter is combined with the
               // incoming one through DataRecordFilter.merge. A null result leaves that master
               // entry untouched and without DATA_RECORD added, and nothing is recorded in
               // filterLinkedMap for this kind.
               DataRecordFilter filter = DataRecordFilter.merge(se.getDataRecordFilter(), entry.getDataRecordFilter());
               if (filter != null) {
                  se.setDataRecordFilter(filter);
                  se.getFilterOnSet().add(fo);
               }
            }
         } else if (fo == FilterOn.FILTER) {
            // Filter lists are folded into each master entry by
            // NFDisplayFilterFactory.mergeFilters; this branch neither adds FILTER to the FilterOn
            // set nor records anything in filterLinkedMap.
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               List<Filter> filtersToMerge = entry.getFilters();
               NFDisplayFilterFactory.mergeFilters(se, filtersToMerge);
            }
         }
      }
   }

   /**
    * Returns a read-only snapshot of the first master entry's FilterOn set, or an empty set when
    * there are no entries. Because it wraps a new HashSet, later changes to the entries do not
    * show in a set already returned.
    */
   @Override
   public Set<FilterOn> getFilterOnSet() {
      if (masterFilter.getFilterEntries().isEmpty()) {
         return Collections.EMPTY_SET;
      } else {
         return Collections.unmodifiableSet(new HashSet<>(((NFDisplayFilterSettingsEntry) masterFilter.getFilterEntries().get(0)).getFilterOnSet()));
      }
   }

   /**
    * Returns what NFDisplayFilterSettingsEntry.newInstance builds from the inherited masterEntry
    * instead of the field itself, as getMasterFilter does for masterFilter.
    */
   @Override
   public NFDisplayFilterSettingsEntry getMasterEntry() {
      return NFDisplayFilterSettingsEntry.newInstance(masterEntry);
   }

   /**
    * Values come from the first master entry, except for INTERFACE, which gathers one interface
    * filter per master entry in list order, nulls included. ASN answers only a SOURCE match type,
    * returning its source values string. Other ASN match types throw IllegalArgumentException, as
    * do FilterOn values without a case here, such as DEVICE and FILTER.
    */
   @Override
   public Object getEntry(FilterOn filterOn) {
      NFDisplayFilterSettingsEntry entry = (NFDisplayFilterSettingsEntry) masterFilter.getFilterEntries().get(0);
      switch (filterOn) {
         case IP:
            return entry.getIpFilter();
         case PROTOCOL_APPLICATION:
            return entry.getProtocolApplicationFilterEntryList();
         case COUNTRY:
            return entry.getCountryFilter();
         case DSCP:
            return entry.getDscpValue();
         case INTERFACE:
            List<FlowInterfaceFilter> filterList = new ArrayList<>();
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);
               filterList.add(se.getInterfaceFilter());
            }
            return filterList;
         case SSRC:
            return entry.getSsrcFilter();
         case DATA_RECORD:
            return entry.getDataRecordFilter();
         case NBAR_APPLICATION:
            return entry.getNbarApplicationFilter();
         case ASN:
            AsnSourceDestinationFilter asnFilter = entry.getAsnSourceDestinationFilter();
            switch (asnFilter.getMatchType()) {
               case SOURCE:
                  return asnFilter.getSourceValuesString();
               default:
                  throw new IllegalArgumentException("Unsupported match type: " + asnFilter.getMatchType());
            }
         default:
            throw new IllegalArgumentException("Unsupported FilterOn: " + filterOn);
      }
   }

   /**
    * Clears the stored value and drops the FilterOn from every master entry, then from
    * filterLinkedMap. DSCP is reset to 0 rather than null. An unsupported value such as DEVICE or
    * FILTER throws before filterLinkedMap is touched.
    */
   @Override
   public void removeFilterByFilterOn(FilterOn filterOn) {
      switch (filterOn) {
         case IP:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setIpv4Filter(null);
               se.setIpv6Filter(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case PROTOCOL_APPLICATION:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setProtocolApplicationFilterEntryList(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case COUNTRY:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setCountryFilter(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case DSCP:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setDscpValue(0);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case INTERFACE:
            int size = masterFilter.getFilterEntries().size();
            // keep only the first entry, then clear its interface filter
            for (int entrySize = size - 1; entrySize > 0; entrySize--) {
               // Removing from the highest index down to 1 keeps the lower indexes valid while the
               // list shrinks. With three entries this removes index 2, then index 1, leaving
               // index 0; with zero or one entry the loop does not run.
               masterFilter.removeFilterEntry(entrySize);
            }

            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setInterfaceFilter(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case SSRC:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setSsrcFilter(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case DATA_RECORD:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setDataRecordFilter(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case NBAR_APPLICATION:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setNbarApplicationFilter(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         case ASN:
            for (NFDisplayFilterEntry me : masterFilter.getFilterEntries()) {
               NFDisplayFilterSettingsEntry se = getSetttingsEntryForBasicEntry(me);

               se.setAsnSourceDestinationFilter(null);
               se.getFilterOnSet().remove(filterOn);
            }
            break;
         default:
            throw new IllegalArgumentException("Unsupported FilterOn: " + filterOn);
      }
      filterLinkedMap.remove(filterOn);
   }

   @Override
   public NFDisplayFilter getMasterFilter() {
      return NFDisplayFilter.newInstance(masterFilter);
   }

   /**
    * Plain cast: every master entry is assumed to be a settings entry, and any other
    * NFDisplayFilterEntry causes a ClassCastException.
    */
   private NFDisplayFilterSettingsEntry getSetttingsEntryForBasicEntry(NFDisplayFilterEntry entry) {
      return (NFDisplayFilterSettingsEntry) entry;
   }
}
