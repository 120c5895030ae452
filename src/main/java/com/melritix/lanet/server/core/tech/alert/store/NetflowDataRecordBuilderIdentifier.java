package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Key of a cached data record builder: the template (with its trigger) and the ordered list of
 * information element ids the builder lays out. The same template with the elements in another
 * order is another key.
 */
public final class NetflowDataRecordBuilderIdentifier {

	private final NetflowTemplateIdentifier netflowTemplateIdentifier;
	private final List<InfoElementId> orderedInfoElementIds;

	public NetflowDataRecordBuilderIdentifier(NetflowTemplateIdentifier netflowTemplateIdentifier, List<InfoElementId> orderedInfoElementIds) {
		ValidationUtils.checkNull(netflowTemplateIdentifier);
		ValidationUtils.checkNull(orderedInfoElementIds);
		this.netflowTemplateIdentifier = netflowTemplateIdentifier;
		this.orderedInfoElementIds = Collections.unmodifiableList(new ArrayList<>(orderedInfoElementIds));
	}

	public NetflowTemplateIdentifier getNetflowTemplateIdentifier() {
		return netflowTemplateIdentifier;
	}

	public List<InfoElementId> getOrderedInfoElementIds() {
		return orderedInfoElementIds;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof NetflowDataRecordBuilderIdentifier)) return false;
		NetflowDataRecordBuilderIdentifier that = (NetflowDataRecordBuilderIdentifier) o;
		return netflowTemplateIdentifier.equals(that.netflowTemplateIdentifier) && orderedInfoElementIds.equals(that.orderedInfoElementIds);
	}

	@Override
	public int hashCode() {
		return Objects.hash(netflowTemplateIdentifier, orderedInfoElementIds);
	}
}
