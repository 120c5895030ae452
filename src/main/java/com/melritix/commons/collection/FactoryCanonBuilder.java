/*
 * Creates a FactoryCanon backed by a Guava concurrent map keyed by the supplier, with values held
 * weakly so an unused shared value can be collected and later rebuilt.
 */
package com.melritix.commons.collection;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

public final class FactoryCanonBuilder<T,F extends Supplier<T>>
    {
    private static final int            CONCURRENCY_LEVEL=Runtime.getRuntime().availableProcessors();

    public FactoryCanonBuilder()
        {
        }

    public FactoryCanon<T,F> create()
        {
        return new MapMakerFactoryCanon<T,F>();
        }

    private static class MapMakerFactoryCanon<T,F extends Supplier<T>> implements FactoryCanon<T,F>
        {
        /**
         * Suppliers are strong keys compared by their own equals and hashCode; only the produced
         * values are weak.
         */
        private final ConcurrentMap<Supplier<T>,T>    map=new MapMaker().weakValues()
                                                                        .concurrencyLevel(CONCURRENCY_LEVEL)
                                                                        .makeMap();

        public MapMakerFactoryCanon()
            {
            }

        @Override
        public T get(
                    F                               factory
                    )
            {
            if(factory==null)
                {
                throw new IllegalArgumentException("factory is null"); //NOI18N
                }
            else
                {
                T oldValue=map.get(factory);
                if(oldValue!=null)
                    {
                    return oldValue;
                    }
                else
                    {
                    // The supplier runs outside any lock, so under a race two threads may each
                    // build a value.
                    T   value=factory.get();

                    oldValue=map.putIfAbsent(factory,
                                             value);
                    // Losing the race discards this thread's value: if threads A and B both build
                    // values, the one whose putIfAbsent lands first is returned to both.
                    if(oldValue!=null)
                        {
                        return oldValue;
                        }
                    else
                        {
                        return value;
                        }
                    }
                }
            }
        }
    }
