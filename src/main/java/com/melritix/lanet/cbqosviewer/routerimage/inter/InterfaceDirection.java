package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TrafficDirectionType;

import java.io.Serializable;

/**
 * basically groups a pair of <Interface, TrafficDirection> together
 */
public class InterfaceDirection implements Serializable {

	/** interface */
	private BaseInterface<?, ?> inter = null;

	/** direction associated with the interface */
	private TrafficDirectionType direction = null;

	/**
	 * constructor
	 * 
	 * @param inter interface
	 * @param direction direction
	 */
	public InterfaceDirection(BaseInterface<?, ?> inter,
			TrafficDirectionType direction) {
		// Neither argument is checked, and both can be replaced later through the setters.
		// Serializing this object also serializes both fields, so they must be serializable then.
		this.inter = inter;
		this.direction = direction;
	}

	/**
	 * @return the direction
	 */
	public TrafficDirectionType getDirection() {
		return direction;
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(TrafficDirectionType direction) {
		this.direction = direction;
	}

	/**
	 * @return the inter
	 */
	public BaseInterface<?, ?> getInter() {
		return inter;
	}

	/**
	 * @param inter the inter to set
	 */
	public void setInter(BaseInterface<?, ?> inter) {
		this.inter = inter;
	}

}
