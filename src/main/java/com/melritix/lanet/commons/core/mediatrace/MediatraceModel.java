/*
 * Holds one parsed mediatrace session: its index, global id, operation state, the request, and the
 * per-hop responders. Its equals and hashCode are value-based over all five fields.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediatraceModel implements Serializable {
	private final long sessionIndex;
	private final long globalSessionId;
	private final String sessionStateActive;

	private final MediatraceRequest mediatraceRequest;
	/**
	 * The constructor fills this list with copies of the caller's references, so later changes to
	 * the caller's list do not reach the model. getHopData returns this same list, so changes made
	 * through it do.
	 */
	private final List<MediatraceResponder> hopData = new ArrayList<MediatraceResponder>();

	/**
	 * sessionStateActive receives the parser's SessionOperationState text, which is empty rather
	 * than null when that element is missing.
	 */
	public MediatraceModel(long sessionIndex, long globalSessionId, String sessionStateActive, MediatraceRequest mediatraceRequest, List<MediatraceResponder> hopData) {
		ValidationUtils.checkNull(sessionStateActive);
		ValidationUtils.checkNull(mediatraceRequest);
		ValidationUtils.checkNull(hopData);
		this.sessionIndex = sessionIndex;
		this.globalSessionId = globalSessionId;
		this.sessionStateActive = sessionStateActive;
		this.mediatraceRequest = mediatraceRequest;
		this.hopData.addAll(hopData);
	}

	public long getSessionIndex() {
		return sessionIndex;
	}

	public long getGlobalSessionId() {
		return globalSessionId;
	}

	public String getSessionStateActive() {
		return sessionStateActive;
	}

	public MediatraceRequest getMediatraceRequest() {
		return mediatraceRequest;
	}

	public List<MediatraceResponder> getHopData() {
		return hopData;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long id is added to the running hash and the sum is cast back to int.
		result = (int) (prime * result + globalSessionId);
		result = prime * result + ((hopData == null) ? 0 : hopData.hashCode());
		result = prime * result + ((mediatraceRequest == null) ? 0 : mediatraceRequest.hashCode());
		result = (int) (prime * result + sessionIndex);
		result = prime * result + ((sessionStateActive == null) ? 0 : sessionStateActive.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Because the getClass comparison is exact, an instance of any subclass never equals a
		// plain MediatraceModel.
		if (getClass() != obj.getClass()) return false;
		MediatraceModel other = (MediatraceModel) obj;
		if (globalSessionId != other.globalSessionId) return false;
		if (hopData == null) {
			if (other.hopData != null) return false;
		} else if (!hopData.equals(other.hopData)) return false;
		if (mediatraceRequest == null) {
			if (other.mediatraceRequest != null) return false;
		} else if (!mediatraceRequest.equals(other.mediatraceRequest)) return false;
		if (sessionIndex != other.sessionIndex) return false;
		if (sessionStateActive == null) {
			if (other.sessionStateActive != null) return false;
		} else if (!sessionStateActive.equals(other.sessionStateActive)) return false;
		return true;
	}

	@Override
	public String toString() {
		return "MediatraceModel [sessionIndex=" + sessionIndex + ", globalSessionId=" + globalSessionId + ", sessionStateActive=" + sessionStateActive + ", mediatraceRequest=" + mediatraceRequest
				+ ", hopData=" + hopData + "]";
	}

}
