/*
 * A fixed other-aggregation setting: the info element and the "other" value come from
 * OtherAggregationSetting, and this class adds a list of values to keep.
 * OtherAggregationInfo.Builder turns that list into a set when it adds the setting. Duplicates and
 * order are kept in this list but lost after that step.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class PresetOtherAggregationSetting<T extends Serializable> extends OtherAggregationSetting<T>{
   private final ImmutableList<T> valuesToKeep;

   public PresetOtherAggregationSetting(InfoElement<T> infoElement, List<T> valuesToKeep, T valueOfOther) {
      super(infoElement, valueOfOther);
      ValidationUtils.checkEmptyCollection(valuesToKeep);
      this.valuesToKeep = CollectionUtils.toImmutableList(valuesToKeep);
   }

   public ImmutableList<T> getValuesToKeep() {
      return valuesToKeep;
   }

   @Override
   public String toString() {
      // Prints only the values to keep, not the info element or the "other" value.
      return valuesToKeep.toString();
   }
}
