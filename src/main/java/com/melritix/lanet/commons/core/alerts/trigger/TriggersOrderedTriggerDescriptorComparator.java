package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.text.Collator;
import java.util.Comparator;

import net.jcip.annotations.Immutable;

/**
 * This immutable class implements a comparator of TriggerDescriptor objects.
 * The purpose of this class is to order TriggerDescriptor objects based on
 * the Triggers enum declaration order.  It also provides a suitable
 * comparison result for objects that don't appear in Triggers, without
 * producing non-transitive inconsistencies when compared against those
 * objects that do appear in Triggers.
 */
@Immutable
public final class TriggersOrderedTriggerDescriptorComparator 
        implements Comparator<TriggerDescriptor> {
  //--------------------------------------------------------------------------
  // Static data:

  private static final ImmutableMap<TriggerDescriptor, Integer> ordinalMap;
  
  private static final Collator STRING_COMPARATOR;
  
  //--------------------------------------------------------------------------
  // Static initialization:
  
  static {
    // Built once at class load. Each Triggers constant maps to its declaration ordinal, so those
    // descriptors sort in enum order.
    final ImmutableMapBuilder<TriggerDescriptor, Integer> ordinalMapBuilder =
        new ImmutableMapBuilder<>();
    
    for (Triggers trigger: Triggers.values()) {
      ordinalMapBuilder.put(trigger, trigger.ordinal());
    }
    
    ordinalMap = ordinalMapBuilder.freeze();
    
    STRING_COMPARATOR = Utils.getPrimaryCollator();
  }
  
  //--------------------------------------------------------------------------
  // Comparator methods:

  /**
   * @see Comparator#compare(Object, Object)
   */
  @Override
  public int compare(TriggerDescriptor t1, TriggerDescriptor t2) {
    Integer ordinal1 = ordinalMap.get(t1);
    Integer ordinal2 = ordinalMap.get(t2);
    // The three tiers keep the order transitive. Known descriptors sort by ordinal, every known
    // one comes before every unknown one, and unknown ones sort by id string. For example,
    // ordinals 2 and 5 compare negative, and known against unknown is always -1.
    if (ordinal1 != null) {
      return (
            (ordinal2 != null) ? ordinal1.compareTo(ordinal2)
         :  -1
      );
    }
    else if (ordinal2 != null) {
      return 1;
    }
    // Reached only when neither descriptor is in Triggers. A collator can report two distinct
    // strings as equal, in which case these descriptors tie with 0.
    return STRING_COMPARATOR.compare(
         t1.getId().getIdString(), 
         t2.getId().getIdString());
  }
}
