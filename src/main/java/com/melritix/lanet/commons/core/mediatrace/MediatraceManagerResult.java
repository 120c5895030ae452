/*
 * Carries the outcome of a mediatrace run in one of three forms, built only through the static
 * factories: cancelled, error with a message, or valid with a model. Only the chosen form's data
 * is set; the other getters return null or false.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class MediatraceManagerResult implements Serializable {
	private final MediatraceModel mediatraceModel;
	private final boolean isCancelled;
	private final boolean isError;
	private final String errorMessage;

	private MediatraceManagerResult(boolean isCancelled) {
		this.mediatraceModel = null;
		this.isCancelled = isCancelled;
		this.isError = false;
		this.errorMessage = null;
	}

	private MediatraceManagerResult(boolean isError, String errorMessage) {
		ValidationUtils.checkNull(errorMessage);
		this.mediatraceModel = null;
		this.isCancelled = false;
		this.isError = isError;
		this.errorMessage = errorMessage;
	}

	private MediatraceManagerResult(MediatraceModel mediatraceModel) {
		ValidationUtils.checkNull(mediatraceModel);
		this.mediatraceModel = mediatraceModel;
		this.isCancelled = false;
		this.isError = false;
		this.errorMessage = null;
	}

	public static MediatraceManagerResult newCancelledResult() {
		return new MediatraceManagerResult(true);
	}

	/**
	 * Sets isError to true and stores the given message, while the model stays null and
	 * isCancelled stays false.
	 */
	public static MediatraceManagerResult newErrorResult(String errorMessage) {
		return new MediatraceManagerResult(true, errorMessage);
	}

	public static MediatraceManagerResult newValidResult(MediatraceModel mediatraceModel) {
		return new MediatraceManagerResult(mediatraceModel);
	}

	public MediatraceModel getMediatraceModel() {
		return mediatraceModel;
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public boolean isError() {
		return isError;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
