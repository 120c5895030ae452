/*
 * A stateless change operation that clears the IWAN domain entity from a ConfigModel. When the
 * model has no such entity, it logs an error and returns the model it was given. Otherwise it
 * returns the model produced by setting the entity to null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class RemoveIwanDomainEntityOp implements ChangeOp {

	private static final Logger LOGGER = LogManager.getLogger();

	public RemoveIwanDomainEntityOp() {
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		if (!model.hasIwanDomainEntity()) {
			LOGGER.error("config model does not have an iwan domain entity.");
			return model;
		}
		// Removal here means setting the entity to null; there is no separate remove call.
		return model.setIwanDomainEntity(null);
	}

	@Override
	public String toString() {
		return "RemoveIwanDomainEntityOp[]";
	}

	@Override
	public boolean equals(final Object o) {
		// The op carries no state, so every instance equals every other, and the fixed hash agrees
		// with that.
		return o instanceof RemoveIwanDomainEntityOp;
	}

	@Override
	public int hashCode() {
		return 17156864;
	}
}
