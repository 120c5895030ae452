/*
 * Map-valued counterpart of LanJobListResult: an empty map on the error path, otherwise an
 * unmodifiable copy of the given map.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.commons.remote.request.LanRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public class LanJobMapResult<K,V> extends LanJobResult {

	private final Map<K,V> resultMap;

    public LanJobMapResult(LanRequest<?> request, Throwable e) {
        super(request, e);
		this.resultMap = Collections.emptyMap();
	}

    public LanJobMapResult(LanRequest<?> request, Map<K,V> resultMap) {
        super(request, null);
		if (resultMap == null) {
			this.resultMap = Collections.emptyMap();
		} else {
			// LinkedHashMap keeps the source map's iteration order in the copy.
			this.resultMap = Collections.unmodifiableMap(new LinkedHashMap<>(resultMap));
		}
	}

	public Map<K, V> getResultMap() {
		return resultMap;
	}
}
