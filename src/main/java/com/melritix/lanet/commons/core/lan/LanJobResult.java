/*
 * Base result of a job: the LanRequest that produced it plus an optional throwable, where a
 * non-null throwable marks the result as an error.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.request.LanRequest;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class LanJobResult implements Serializable{

    private final LanRequest<?> request;
	private final Throwable throwable;

    public LanJobResult(LanRequest<?> request) {
        this(request, null);
	}

    public LanJobResult(LanRequest<?> request, Throwable throwable) {
        ValidationUtils.checkNull(request);

        this.request = request;
        this.throwable = throwable;
	}

    public LanRequest<?> getRequest() {
        return request;
	}

	/**
	 * The error state comes only from the throwable, so the single-argument constructor gives a
	 * success result.
	 */
	public boolean isErrorResult(){
		return getThrowable() != null;
	}

	public Throwable getThrowable(){
		return throwable;
	}

}
