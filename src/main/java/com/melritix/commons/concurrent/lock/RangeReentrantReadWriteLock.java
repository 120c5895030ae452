/*
 * Hands out read/write locks keyed by Range so that locks for overlapping ranges are tied
 * together. readWriteLock looks the range up in a copy-on-write map. On a miss it builds a
 * RangeLock from the locks already registered for overlapping ranges, then publishes a copied map
 * with compareAndSet. Each RangeLock owns a ReentrantReadWriteLock and exposes a
 * CompoundReadWriteLock over its own lock and its peers' own locks. Map values are weak, so an
 * entry lasts only while its lock is still referenced elsewhere.
 */
package com.melritix.commons.concurrent.lock;

import com.melritix.commons.collection.tuple.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections15.map.ReferenceMap;

public class RangeReentrantReadWriteLock<T extends Comparable<T>> {
	private final boolean fair;
	/**
	 * Only a fresh copy ever receives put, and that copy replaces this map via compareAndSet, so a
	 * reader can keep using whichever map it fetched.
	 */
	private final AtomicReference<Map<Range<T>,RangeLock<T>>> rangeLockMapRef = new AtomicReference<>();

	public RangeReentrantReadWriteLock() {
		this(false);
	}

	public RangeReentrantReadWriteLock(final boolean fair) {
		this.fair = fair;
		rangeLockMapRef.set(createRangeLockMap());
	}

	public Lock readLock(final T left, final T right) {
		return readWriteLock(new Range<>(left, right)).readLock();
	}

	public Lock readLock(final Range<T> range) {
		return readWriteLock(range).readLock();
	}

	public Lock writeLock(final T left, final T right) {
		return readWriteLock(new Range<>(left, right)).writeLock();
	}

	public Lock writeLock(final Range<T> range) {
		return readWriteLock(range).writeLock();
	}

	public ReadWriteLock readWriteLock(final T left, final T right) {
		return readWriteLock(new Range<>(left, right));
	}

	/**
	 * Returns the existing RangeLock for an equal range, or creates one. If compareAndSet loses a
	 * race, the loop restarts from the newer map and rebuilds peers, so a lock another thread just
	 * registered for an overlapping range is included.
	 */
	public ReadWriteLock readWriteLock(final Range<T> range) {
		if (range == null)
			throw new IllegalArgumentException("range is null");

		Map<Range<T>,RangeLock<T>> rangeLockMap;
		RangeLock<T> lock;
		Map<Range<T>,RangeLock<T>> newRangeLockMap;
		do {
			rangeLockMap = rangeLockMapRef.get();

			lock = rangeLockMap.get(range);
			if (lock != null)
				return lock;

			final List<RangeLock<T>> peers = getPeers(range, rangeLockMap);
			lock = new RangeLock<>(range, peers, fair);

			newRangeLockMap = createRangeLockMap();
			// Collections.synchronizedMap requires holding the map's monitor while iterating it,
			// and putAll iterates the source map.
			synchronized (rangeLockMap) {
				newRangeLockMap.putAll(rangeLockMap);
			}
			newRangeLockMap.put(range, lock);
		} while (!rangeLockMapRef.compareAndSet(rangeLockMap, newRangeLockMap));

		return lock;
	}

	private Map<Range<T>,RangeLock<T>> createRangeLockMap() {
		// hard keys, weak values
		Map<Range<T>,RangeLock<T>> rangeLockMap = new ReferenceMap<>(0, 2);
		rangeLockMap = Collections.synchronizedMap(rangeLockMap);
		return rangeLockMap;
	}

	private List<RangeLock<T>> getPeers(final Range<T> range, final Map<Range<T>,RangeLock<T>> rangeLockMap) {
		if (range == null)
			throw new IllegalArgumentException("range is null");

		if (rangeLockMap == null)
			throw new IllegalArgumentException("rangeLockMap is null");
		
		final List<RangeLock<T>> peers = new ArrayList<>(rangeLockMap.size());
		// values() is iterated here, so the synchronized wrapper's monitor must be held.
		synchronized (rangeLockMap) {
			for (final RangeLock<T> rangeLock : rangeLockMap.values()) {
				if (range.overlaps(rangeLock.range))
					peers.add(rangeLock);
			}
		}
		return peers;
	}

	/**
	 * Lock for one range: ownLock is what later overlapping locks include in their compound locks,
	 * while callers only ever see the compound read and write locks.
	 */
	private static class RangeLock<T extends Comparable<T>> implements ReadWriteLock,Comparable<RangeLock<T>> {
		private final Range<T> range;
		private final ReadWriteLock ownLock;
		private final Lock compoundReadLock;
		private final Lock compoundWriteLock;

		public RangeLock(final Range<T> range, final List<RangeLock<T>> peers, final boolean fair) {
			if (range == null)
				throw new IllegalArgumentException("range is null");

			if (peers == null)
				throw new IllegalArgumentException("peers is null");

			this.range = range;
			this.ownLock = new ReentrantReadWriteLock(fair);

			final ReadWriteLock compoundLock;
			// No overlapping ranges were registered, so the compound view is just this range's own
			// lock.
			if (peers.isEmpty()) {
				compoundLock = ownLock;
			} else {
				final List<RangeLock<T>> sortedPeers = new ArrayList<>(peers.size() + 1);
				sortedPeers.addAll(peers);
				sortedPeers.add(this);
				// Peers plus this lock are sorted by Range.compareTo, so a set of overlapping
				// locks reaches CompoundReadWriteLock in one relative order whichever range built
				// it; with two peers that is three own locks. Sorting calls compareTo on this
				// half-built object, which needs range assigned first.
				Collections.sort(sortedPeers);
				
				final List<ReadWriteLock> locks = new ArrayList<>(sortedPeers.size());
				for (final RangeLock<T> peer : sortedPeers)
					locks.add(peer.ownLock);

				compoundLock = new CompoundReadWriteLock(locks);
			}

			// Wrapped so callers get a LockWrapper in both cases, whether the delegate comes from
			// the own ReentrantReadWriteLock or from the compound.
			this.compoundReadLock = new LockWrapper(compoundLock.readLock());
			this.compoundWriteLock = new LockWrapper(compoundLock.writeLock());
		}

		@Override
		public Lock readLock() {
			return compoundReadLock;
		}

		@Override
		public Lock writeLock() {
			return compoundWriteLock;
		}
		
		@Override
		public int compareTo(final RangeLock<T> rangeLock) {
			return range.compareTo(rangeLock.range);
		}

		private class LockWrapper implements Lock {
			private final Lock lock;

			public LockWrapper(final Lock delegate) {
				if (delegate == null)
					throw new IllegalArgumentException("lock is null");

				this.lock = delegate;
			}

			@Override
			public void lock() {
				lock.lock();
			}

			@Override
			public void lockInterruptibly() throws InterruptedException {
				lock.lockInterruptibly();
			}

			@Override
			public boolean tryLock() {
				return lock.tryLock();
			}

			@Override
			public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
				return lock.tryLock(time, unit);
			}

			@Override
			public void unlock() {
				lock.unlock();
			}

			@Override
			public Condition newCondition() {
				return lock.newCondition();
			}
		}
	}
}
