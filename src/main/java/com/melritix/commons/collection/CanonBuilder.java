/*
 * Builds Canon implementations that map any value to one shared instance equal to it, so equal
 * values collapse to a single object. The fluent setters, read when create is called, choose the
 * result: a lock-guarded weak-key map (the default) or a Guava concurrent map with weak values.
 * Either can be wrapped in a per-thread cache that consults it only on a local miss. Every store
 * holds canonical instances weakly, so once nothing else refers to one it can be collected, and a
 * later equal value becomes canonical instead.
 */
package com.melritix.commons.collection;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.collections.map.AbstractHashedMap;
import org.apache.commons.collections.map.ReferenceMap;

public final class CanonBuilder<T>
    {
    /**
     * Passed to MapMaker as the expected number of concurrently updating threads: one per
     * available processor, e.g. 8 on an eight-core machine.
     */
    private static final int CONCURRENCY_LEVEL=Runtime.getRuntime().availableProcessors();

    /**
     * Defaults to true, so create returns the lock-guarded ReferenceMapCanon unless
     * setUseOldVersion(false) is called.
     */
    private boolean useOldVersion=true;
    private boolean useThreadLocalCache;

    public CanonBuilder()
        {
        }

    public CanonBuilder<T> setUseOldVersion(
                boolean                             useOldVersion
                )
        {
        this.useOldVersion=useOldVersion;
        return this;
        }

    public CanonBuilder<T> setUseThreadLocalCache(
                boolean                             useThreadLocalCache
                )
        {
        this.useThreadLocalCache=useThreadLocalCache;
        return this;
        }

    /**
     * Each call builds a fresh canon with its own empty map, so setters called afterwards do not
     * affect canons already made.
     */
    public Canon<T> create()
        {
        Canon<T> canon;

        if(useOldVersion)
            {
            canon=new ReferenceMapCanon<>();
            }
        else
            {
            canon=new MapMakerCanon<>();
            }

        if(useThreadLocalCache)
            {
            // The per-thread layer sits outside the shared canon, so repeated lookups of equal
            // values on one thread skip the shared map's lock or concurrent structure.
            canon=new ThreadLocalCachingCanon<>(canon);
            }

        return canon;
        }

    /**
     * Keeps canonical instances as weak keys of a map that is not thread-safe, and serializes
     * every lookup by locking the map itself.
     */
    private static class ReferenceMapCanon<T> implements Canon<T>
        {
        /**
         * Values are only a Boolean.TRUE marker; the canonical object is the weakly held key,
         * which getCanonicalKey hands back.
         */
        @GuardedBy("self")
        private final CanonicalKeyReferenceMap           map=new CanonicalKeyReferenceMap(ReferenceMap.WEAK,
                                                                                          ReferenceMap.HARD);

        public ReferenceMapCanon()
            {
            }

        @Override
        @SuppressWarnings("unchecked")
        public T get(
                    T                               t
                    )
            {
            if(t==null)
                {
                throw new IllegalArgumentException("t is null"); //NOI18N
                }
            else
                {
                //since map is not thread-safe, we must lock it while it is in
                //use

                synchronized(map)
                    {
                    // Lookup and insert happen under one lock, so two threads offering equal
                    // values cannot both register their own instance; e.g. with a equal to b and a
                    // offered first, the caller offering b gets a back.
                    T canonicalT=(T)map.getCanonicalKey(t);
                    if(canonicalT!=null)
                        {
                        return canonicalT;
                        }
                    else
                        {
                        // The first value seen for its equality class becomes canonical and is
                        // returned unchanged.
                        map.put(t,
                                Boolean.TRUE);

                        return t;
                        }
                    }
                }
            }
        }

    /**
     * Lock-free variant: wraps each value in a Key that holds it weakly and stores the value
     * itself weakly, so neither side of an entry keeps the canonical instance alive.
     */
    private static class MapMakerCanon<T> implements Canon<T>
        {
        private final ConcurrentMap<Key<T>,T>    map=new MapMaker().weakValues()
                                                                   .concurrencyLevel(CONCURRENCY_LEVEL)
                                                                   .makeMap();

        public MapMakerCanon()
            {
            }

        @Override
        public T get(T t)
            {
            if(t==null)
                {
                throw new IllegalArgumentException("t is null"); //NOI18N
                }
            else
                {
                // A throwaway Key is built for each call; it matches the stored Key because equals
                // and hashCode go through the referents.
                Key<T> key=new Key<>(t);

                // Fast path: a plain read skips the write path whenever a canonical instance is
                // already present.
                T oldValue=map.get(key);
                if(oldValue!=null)
                    {
                    return oldValue;
                    }
                else
                    {
                    //now oldValue==null
                    oldValue=map.putIfAbsent(key,t);
                    // A non-null result means another thread inserted an equal value between the
                    // get and the putIfAbsent; its instance wins, so both callers see the same
                    // object.
                    if(oldValue!=null)
                        {
                        return oldValue;
                        }
                    else
                        {
                        return t;
                        }
                    }
                }
            }

        /**
         * Map key that compares by the referents' equals and hashCode while holding its referent
         * only weakly.
         */
        private static class Key<T>
            {
            private final WeakReference<T>   weakRef;

            public Key(
                        T               t
                        )
                {
                weakRef=new WeakReference<T>(t);
                }

            @Override
            public boolean equals(
                        Object      o
                        )
                {
                T t=weakRef.get();
                //if t is cleared and this object doesn't get evicted then it
                //will remain stale until it does get evicted
                if(t==null)
                    {
                    //we are no longer reachable
                    return false; //kick us out
                    }

                @SuppressWarnings("unchecked")
                Key<T> other=(Key<T>)o;

                T otherT=other.weakRef.get();

                // If the other key's referent has been cleared, otherT is null and t.equals yields
                // false for it.
                return t.equals(otherT);
                }

            @Override
            public int hashCode()
                {
                // Delegates to the referent's hashCode, so a fresh lookup Key lands in the same
                // bucket as the stored Key for an equal value.
                return weakRef.get().hashCode();
                }
            }
        }

    /**
     * Two-level canon: a per-thread weak-key map answers repeat requests without touching the
     * shared delegate, which is asked only on a local miss.
     */
    private static class ThreadLocalCachingCanon<T> implements Canon<T>
        {
        private final Canon<T>           canon;
        /**
         * Each thread lazily gets its own map through initialValue, so no locking is needed on it.
         */
        private final ThreadLocal<CanonicalKeyReferenceMap>
                         threadLocalMap=new ThreadLocal<CanonicalKeyReferenceMap>()
                {
                @Override
                protected CanonicalKeyReferenceMap initialValue()
                    {
                    return new CanonicalKeyReferenceMap(ReferenceMap.WEAK,
                                                        ReferenceMap.HARD);
                    }
                };

        public ThreadLocalCachingCanon(
                    Canon<T>    canon
                    )
            {
            if(canon==null)
                {
                throw new IllegalArgumentException("canon is null"); //NOI18N
                }

            this.canon=canon;
            }

        @Override
        @SuppressWarnings("unchecked")
        public T get(
                    T                               t
                    )
            {
            CanonicalKeyReferenceMap   map=threadLocalMap.get();
            //map is non-null by design

            T   canonicalT=(T)map.getCanonicalKey(t);
            // On a miss the delegate picks the canonical instance, and that instance, not t, is
            // cached locally; e.g. if the delegate already holds s0 and t is an equal s1, the
            // local map records s0, and a later equal s2 on this thread gets s0 straight from the
            // local map.
            if(canonicalT==null)
                {
                canonicalT=canon.get(t);

                map.put(canonicalT,
                        Boolean.TRUE);
                }

            return canonicalT;
            }
        }

    /**
     * ReferenceMap subclass that exposes the stored key object for a lookup key, which plain get
     * cannot do because it returns only the value.
     */
    private static class CanonicalKeyReferenceMap extends ReferenceMap
        {
        public CanonicalKeyReferenceMap(
                        int     keyType,
                        int     valueType
                        )
            {
            super(keyType,
                  valueType);
            }

        /**
         * Get the key for a mapping from a key.
         *
         * @param key the key
         * @return the key, or {@code null} if there is no mapping
         */
        public Object getCanonicalKey(Object key)
            {
            // Clears entries whose weak keys were collected before the lookup runs.
            purgeBeforeRead();

            // getEntry matches by hash and equals, so entry.getKey() is the stored instance, which
            // may be a different object from the argument while equal to it.
            AbstractHashedMap.HashEntry     entry=getEntry(key);
            return entry!=null //NOSONAR false positive
                        ?entry.getKey()
                        :null;
            }
        }
    }
