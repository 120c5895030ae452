/*
 * Wraps another FlexFilterEntityResolver and remembers each result under its identifier and value
 * set, so repeated lookups with equal arguments reach the delegate once. The cache is a plain
 * HashMap with no eviction, so entries last as long as the instance.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

class CachingEntityResolverImpl implements FlexFilterEntityResolver {
  private final FlexFilterEntityResolver                        entityResolver;
  private final Map<CachingEntityResolverImpl.Key, Set<FlexFilterEntity>> cachedValues = new HashMap<>();

  public CachingEntityResolverImpl(FlexFilterEntityResolver entityResolver) {
    ValidationUtils.checkNull(entityResolver);
    this.entityResolver = entityResolver;
  }

  @Override
  public Set<FlexFilterEntity> getEntities(String identifier, Set<String> values) throws InvalidFlexExpressionException {
    ValidationUtils.checkNull(identifier);
    ValidationUtils.checkNull(values);

    CachingEntityResolverImpl.Key key = new CachingEntityResolverImpl.Key(identifier, values);
    Set<FlexFilterEntity> flexFilterEntities = cachedValues.get(key);
    if (flexFilterEntities == null) {
      // The delegate gets the key's converted value set rather than the caller's set. A null
      // result is stored but reads back as a miss, so the delegate is asked again the next time.
      flexFilterEntities = entityResolver.getEntities(key.identifier, key.values);
      cachedValues.put(key, flexFilterEntities);
    }

    return flexFilterEntities;
  }

  @Immutable
  private static final class Key {
    private final String      identifier;
    private final Set<String> values;

    private Key(String identifier, Set<String> values) {
      this.identifier = identifier;
      this.values     = CollectionUtils.toImmutableSet(values);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else if ((o == null) || (getClass() != o.getClass())) {
        return false;
      } else {
        CachingEntityResolverImpl.Key key = (CachingEntityResolverImpl.Key)o;
        return (Objects.equals(identifier, key.identifier)) && (Objects.equals(values, key.values));
      }
    }

    @Override
    public int hashCode() {
      return Objects.hash(identifier, values);
    }
  }
}
