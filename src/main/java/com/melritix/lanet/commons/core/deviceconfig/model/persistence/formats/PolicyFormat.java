/*
 * Converts a Policy entity to and from an element carrying name, optional description and type
 * attributes, plus an optional unknown-elements child holding a list of strings. The type
 * attribute is turned into a PolicyMapType on read and back into a string through getType() on
 * write.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * Format for {@link Policy} entity.
 */
@Immutable
public final class PolicyFormat extends XmlFormat<Policy> {

	/**
	 * A reflective List<String> type, needed because a plain Class cannot describe the list's
	 * element type to getNextElement and addElement.
	 */
	private static final Type STRING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, String.class);

	private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
		"name",
		"description",
		"type"
	);

	public PolicyFormat() {
		super(Policy.class);
	}

	@Override
	public Policy newInstance(InputElement in) throws XMLStreamException {
		in.restrictAttributes(SUPPORTED_ATTRIBUTES);

		String name = in.getAttribute(String.class, "name");
		String description = in.getAttribute(String.class, "description", null);
		// An absent type attribute falls back to "qos" before
		// PolicyMapType.getPolicyMapTypeFromType converts it.
		String type = in.getAttribute(String.class, "type", "qos");
		// A missing unknown-elements child yields an empty list instead of null. This matches
		// write, which adds the child only when isHasUnknownElement() is true.
		List<String> unknownElements = in.getNextElement(STRING_LIST_TYPE, "unknown-elements", null, Collections.emptyList());

		PolicyMapType policyType = PolicyMapType.getPolicyMapTypeFromType(type);
		return new Policy(name, description, unknownElements, policyType);
	}

	@Override
	public void write(OutputElement out, Policy policy) throws XMLStreamException {
		out.setAttribute(String.class, "name", policy.getName());
		if (policy.getDescription() != null) {
			out.setAttribute(String.class, "description", policy.getDescription());
		}
		out.setAttribute(String.class, "type", policy.getType().getType());

		if(policy.isHasUnknownElement()) {
			out.addElement(STRING_LIST_TYPE, "unknown-elements", policy.getUnknownElements());
		}
	}

}
