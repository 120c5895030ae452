package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * This immutable class contains configuration of an associated Trigger object.
 */
@Immutable
public class TriggerOptionsConfig implements Serializable {
  //--------------------------------------------------------------------------

  /**
   * This immutable map stores every "option" of a trigger, keyed by each 
   * option's unique key name.
   */
  private final Map<String, TriggerOption> options;

  //--------------------------------------------------------------------------

  /**
   * Creates a new TriggerOptionsConfig object with no options specified.
   */
  public TriggerOptionsConfig() {
    this.options = CollectionUtils.emptyImmutableMap();
  }

  //--------------------------------------------------------------------------

  /**
   * Creates a new TriggerOptionsConfig object containing the specified options.
   * @param options represent the options to store in this object.  An option
   *     with the same key as an earlier one replaces it.
   */
  public TriggerOptionsConfig(TriggerOption... options) {
    // The HashMap keeps only the last option for each key. A null array or a null option throws
    // NullPointerException.
    Map<String, TriggerOption> optionsMap = new HashMap<>();
    for (TriggerOption option: options) {
      optionsMap.put(option.getOptionKey(), option);
    }
    this.options = CollectionUtils.toImmutableMap(optionsMap);
  }

  //--------------------------------------------------------------------------

  /**
   * Creates a new TriggerOptionsConfig object containing the specified options 
   * list.
   * @param options represent the options list to store in this object.
   *     This list may be empty or null.  An option with the same key as an
   *     earlier one replaces it.
   */
  public TriggerOptionsConfig(List<TriggerOption> options) {
    // Unlike the varargs constructor, a null input gives an empty config instead of failing.
    if (options == null) {
      this.options = CollectionUtils.emptyImmutableMap();
    }
    else {
      Map<String, TriggerOption> optionsMap = new HashMap<>();
      for (TriggerOption option: options) {
        optionsMap.put(option.getOptionKey(), option);
      }
      this.options = CollectionUtils.toImmutableMap(optionsMap);
    }
  }

  //--------------------------------------------------------------------------

  /** 
   * Special hidden constructor.
   * @param options is the map of all options.
   */
  private TriggerOptionsConfig(Map<String, TriggerOption> options) {
    // Stores the map as given, without copying. The only caller, setOption, passes a freshly
    // frozen map.
    this.options = options;
  }

  //--------------------------------------------------------------------------

  public List<TriggerOption> getOptions() {
    // Returns a fresh list, so callers can modify it without touching this object.
    return new ArrayList<>(this.options.values());
  }

  /**
   * Returns null when no option has this key.
   */
  public TriggerOption getOption(String optionKey) {
    return this.options.get(optionKey);
  }

  //--------------------------------------------------------------------------

  /** 
   * @param option is the trigger option to set in this object.
   * @return a new TriggerOptionsConfig object based on this one and adding the
   *   specified option.  If this object already contains an option with the
   *   same key name, that option is replaced with the specified one.
   */
  public TriggerOptionsConfig setOption(TriggerOption option) {
    // Copies the current map into a builder so this object stays unchanged. put replaces any
    // option with the same key.
    ImmutableMapBuilder<String, TriggerOption> mapBuilder = new ImmutableMapBuilder<>(this.options);
    mapBuilder.put(option.getOptionKey(), option);
    return new TriggerOptionsConfig(mapBuilder.freeze());
  }

  //--------------------------------------------------------------------------

  /**
   * @see Object#hashCode.
   */
  @Override
  public int hashCode() {
    // Equality and hash depend only on the option map, so they follow TriggerOption.equals and
    // hashCode.
    return this.options.hashCode();
  }

  //--------------------------------------------------------------------------

  /** 
   * @see Object#equals.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TriggerOptionsConfig)) {
      return false;
    }
    TriggerOptionsConfig toc = (TriggerOptionsConfig)obj;
    return this.options.equals(toc.options);
  }
}
