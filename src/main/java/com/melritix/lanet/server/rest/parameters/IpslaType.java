/*
 * Immutable wrapper around an IpSla.Type in which a null type stands for all types, as held by
 * ALL_TEST_TYPE.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpslaType {
	public static IpslaType ALL_TEST_TYPE = new IpslaType(null);

	private final IpSla.Type type;

	private IpslaType(IpSla.Type type) {
		this.type = type;
	}

	public static IpslaType newTypeInstance(IpSla.Type type) {
		ValidationUtils.checkNull(type);
		return new IpslaType(type);
	}

	public IpSla.Type getType() {
		return type;
	}

	/**
	 * True exactly when type is null, as in ALL_TEST_TYPE, not by instance identity.
	 */
	public boolean isAllTypes() {
		return type == null;
	}
}
