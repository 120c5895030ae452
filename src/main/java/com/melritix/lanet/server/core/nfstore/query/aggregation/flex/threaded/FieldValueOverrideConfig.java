package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * An instance of this class provides overriders allowing to replace field values
 * with "other" values.
 */
public final class FieldValueOverrideConfig {

  /**
   * Keyed by element id, so an overrider applies to any InfoElement with that id. getOverrider's
   * unchecked cast relies on each operator matching its element's value type.
   */
  private final ImmutableMap<InfoElementId, UnaryOperator<?>> overridersMap;

  /**
   * Returns a new builder for creating {@code FieldValueOverrideConfig} instances.
   * @return The created new builder.
   */
  public static Builder getBuilder() {
    return new Builder();
  }

  /**
   * Builds a suitable {@code FieldValueOverrideConfig} instance from an {@code OtherAggregationInfo}
   * object.
   * @param otherAggregationInfo The {@code OtherAggregationInfo} object.
   * @return The created {@code FieldValueOverrideConfig} instance.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Serializable> FieldValueOverrideConfig from(OtherAggregationInfo otherAggregationInfo) {
    // For each field, values in the keep set pass through unchanged and any other value is
    // replaced by that field's "other" value. A field with no map entry gets no overrider.
    ValidationUtils.checkNull(otherAggregationInfo);

    Builder configBuilder = new Builder();
    for (Map.Entry<InfoElement<?>, KeepAndOtherValues<?>> entry : otherAggregationInfo.getFieldToValuesMap().entrySet()) {

      // These casts are unchecked. Type safety rests on each map entry pairing an element with
      // values of the same type.
      KeepAndOtherValues<T> keepAndOtherValues = (KeepAndOtherValues<T>) entry.getValue();
      InfoElement<T> infoElement = (InfoElement<T>) entry.getKey();

      UnaryOperator<T> overrider = value -> {
        if (keepAndOtherValues.getValuesToKeep().contains(value)) {
          return value;
        }
        return keepAndOtherValues.getValueOfOther();
      };

      configBuilder.addOverrider(infoElement, overrider);
    }

    return configBuilder.build();
  }

  private FieldValueOverrideConfig(ImmutableMap<InfoElementId, UnaryOperator<?>> overridersMap) {
    ValidationUtils.checkNull(overridersMap);
    this.overridersMap = overridersMap;
  }

  /**
   * Returns the overrider to be used for the specified element. It may be null.
   * @param infoElement The element.
   * @param <T> The type of the element.
   * @return The overrider (may be null).
   */
  @SuppressWarnings("unchecked")
  public <T> UnaryOperator<T> getOverrider(InfoElement<T> infoElement) {
    ValidationUtils.checkNull(infoElement);
    // Returns null when no overrider was registered for the element's id.
    return (UnaryOperator<T>) overridersMap.get(infoElement.getId());
  }

  private static class Builder {

    private ImmutableMapBuilder<InfoElementId, UnaryOperator<?>> mapBuilder = new ImmutableMapBuilder<>();

    private <T> Builder addOverrider(InfoElement<T> infoElement, UnaryOperator<T> overrider) {
      // Both the element and the overrider are validated before being stored.
      ValidationUtils.checkAllNull(infoElement, overrider);
      mapBuilder.put(infoElement.getId(), overrider);
      return this;
    }

    private FieldValueOverrideConfig build() {
      return new FieldValueOverrideConfig(mapBuilder.freeze());
    }
  }

}
