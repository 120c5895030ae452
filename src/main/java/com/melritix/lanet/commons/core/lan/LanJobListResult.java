/*
 * A job result that carries a list of results, or an empty list next to a throwable when the job
 * failed. It builds on LanJobResult's pair of request and throwable, so isErrorResult tells which
 * case applies.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class LanJobListResult<T> extends LanJobResult {

	private final List<T> resultList;

    public LanJobListResult(LanRequest<?> request, Throwable e) {
        super(request, e);
		this.resultList = Collections.EMPTY_LIST;
	}

    public LanJobListResult(LanRequest<?> request, Collection<T> resultList) {
        super(request, null);
		if (resultList == null) {
			this.resultList = Collections.EMPTY_LIST;
		} else {
			// The collection is copied into a new ArrayList before wrapping, so later changes to
			// the caller's collection do not show here.
			this.resultList = Collections.unmodifiableList(new ArrayList<>(resultList));
		}
	}

	public List<T> getResultsList() {
		return resultList;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +
                (isErrorResult() ? "[throwable=" + getThrowable() + "]" :
                                   "[resultList=" + getResultsList() + "]");
	}
}
