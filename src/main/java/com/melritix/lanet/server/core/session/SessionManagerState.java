/*
 * Holds a snapshot of session manager state: the session infos, the global session timeout
 * interval, and a map from usernames to per-user timeout intervals. The constructor converts the
 * list and map with CollectionUtils into immutable collection types, and the getters return those
 * converted fields.
 */
package com.melritix.lanet.server.core.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionManagerState {

	private final ImmutableList<SessionInfo> sessionInfos;
	private final long globalSessionTimeoutInterval;
	private final ImmutableMap<String, Long> userSessionTimeoutIntervalMap;
	
	/**
	 * A null list or map is rejected with IllegalArgumentException. The global interval is stored
	 * without a range check, so zero or negative values are kept as given.
	 */
	public SessionManagerState(List<SessionInfo> sessionInfos, long globalSessionTimeoutInterval, Map<String, Long> userSessionTimeoutIntervalMap) {
		if (sessionInfos == null) throw new IllegalArgumentException("sessionInfos is null");
		if (userSessionTimeoutIntervalMap == null) throw new IllegalArgumentException("userSessionTimeoutIntervalMap is null");
		this.sessionInfos = CollectionUtils.toImmutableList(sessionInfos);
		this.globalSessionTimeoutInterval = globalSessionTimeoutInterval;
		this.userSessionTimeoutIntervalMap = CollectionUtils.toImmutableMap(userSessionTimeoutIntervalMap);
	}

	public List<SessionInfo> getSessionInfos() {
		return sessionInfos;
	}

	public long getGlobalSessionTimeoutInterval() {
		return globalSessionTimeoutInterval;
	}

	public Map<String, Long> getUserSessionTimeoutIntervalMap() {
		return userSessionTimeoutIntervalMap;
	}
	
}
