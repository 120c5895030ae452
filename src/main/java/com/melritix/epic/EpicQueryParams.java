/*
 * Mutable, chainable set of query options handed to the EpicStore query methods. Either a
 * constructor or the fluent setters fill it in, and every setter returns this so calls can be
 * chained. Unset fields keep their defaults: the root node path, a time range spanning all long
 * values, no band paths, no filter or tracer, and fusing of subqueries switched on. The only null
 * checks are on nodePath and on the single-band constructor's argument.
 */
package com.melritix.epic;

import com.melritix.epic.impl.common.BandPath;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class EpicQueryParams<N, B> {

	private Path<N> nodePath = Path.root();

	/**
	 * Stays null after the no-argument constructor; the single-band constructor wraps its argument
	 * in a singleton list.
	 */
	private List<BandPath<N, B>> bandPaths;

	/**
	 * Together with endTime, the default spans every long value, so a query whose range is never
	 * set is not narrowed by time.
	 */
	private long startTime = Long.MIN_VALUE;

	private long endTime = Long.MAX_VALUE;

	private boolean reverse;

	private TimeFilter timeFilter;

	private boolean recurseNodes;

	/**
	 * Only flag whose default is true; recurseNodes and reverse start false.
	 */
	private boolean fuseSubqueries = true;

	private EpicQueryTracer queryTracer;

	public EpicQueryParams() {
	}

	public EpicQueryParams(
			final Path<N> nodePath, final List<BandPath<N, B>> bandPaths,
			final long startTime, final long endTime, final boolean reverse,
			final TimeFilter timeFilter, final boolean recurseNodes, final boolean fuseSubqueries,
			final EpicQueryTracer queryTracer) {
		// Only nodePath is validated; null band paths, filter or tracer are stored as given.
		if (nodePath == null) throw new IllegalArgumentException("nodePath is null");
		this.nodePath = nodePath;
		this.bandPaths = bandPaths;
		this.startTime = startTime;
		this.endTime = endTime;
		this.reverse = reverse;
		this.timeFilter = timeFilter;
		this.recurseNodes = recurseNodes;
		this.fuseSubqueries = fuseSubqueries;
		this.queryTracer = queryTracer;
	}

	public EpicQueryParams(final BandPath<N, B> bandPath) {
		if (bandPath == null) throw new IllegalArgumentException("bandPath is null");
		bandPaths = Collections.singletonList(bandPath);
	}

	public EpicQueryParams(final List<BandPath<N, B>> bandPaths) {
		this.bandPaths = bandPaths;
	}

	public Path<N> getNodePath() {
		return nodePath;
	}

	public List<BandPath<N, B>> getBandPaths() {
		return bandPaths;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean isReverse() {
		return reverse;
	}

	public TimeFilter getTimeFilter() {
		return timeFilter;
	}

	public boolean isRecurseNodes() {
		return recurseNodes;
	}

	public boolean isFuseSubqueries() {
		return fuseSubqueries;
	}

	public EpicQueryTracer getQueryTracer() {
		return queryTracer;
	}

	public EpicQueryParams<N, B> setNodePath(final Path<N> nodePath) {
		if (nodePath == null) throw new IllegalArgumentException("nodePath is null");
		this.nodePath = nodePath;
		return this;
	}

	@SafeVarargs
	public final EpicQueryParams<N, B> setBandPaths(final BandPath<N, B>... bandPaths) {
		// Arrays.asList is backed by the caller's array, so later writes to that array show
		// through in the stored list.
		return setBandPaths(Arrays.asList(bandPaths));
	}

	public EpicQueryParams<N, B> setBandPaths(final List<BandPath<N, B>> bandPaths) {
		this.bandPaths = bandPaths;
		return this;
	}

	public EpicQueryParams<N, B> setStartTime(final long startTime) {
		this.startTime = startTime;
		return this;
	}

	public EpicQueryParams<N, B> setEndTime(final long endTime) {
		this.endTime = endTime;
		return this;
	}

	/**
	 * Start and end are stored without checking that start is not after end.
	 */
	public EpicQueryParams<N, B> setTimeRange(final long startTime, final long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		return this;
	}

	public EpicQueryParams<N, B> setReverse(final boolean reverse) {
		this.reverse = reverse;
		return this;
	}

	public EpicQueryParams<N, B> setTimeFilter(final TimeFilter timeFilter) {
		this.timeFilter = timeFilter;
		return this;
	}

	public EpicQueryParams<N, B> setRecurseNodes(final boolean recurseNodes) {
		this.recurseNodes = recurseNodes;
		return this;
	}

	public EpicQueryParams<N, B> setFuseSubqueries(final boolean fuseSubqueries) {
		this.fuseSubqueries = fuseSubqueries;
		return this;
	}

	public EpicQueryParams<N, B> setQueryTracer(final EpicQueryTracer queryTracer) {
		this.queryTracer = queryTracer;
		return this;
	}
}
