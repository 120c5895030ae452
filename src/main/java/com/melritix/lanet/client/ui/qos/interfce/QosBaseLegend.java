/*
 * Extends Legend with chart display data: max and drop values, a color, and flags for leaf and
 * drop status. Max and drop start at 0.0 and read back non-null, because setDrop ignores null and
 * getMax substitutes 0 for null.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;

import java.awt.Color;
import java.util.Collection;

public class QosBaseLegend extends Legend {
	private Number max = 0d;
	private Number drop = 0d;
	private Color color;
	/**
	 * Rows start as leaves until setIsLeaf(false) is called.
	 */
	private boolean isLeaf = true;
	private boolean hasDrop = false;

	public QosBaseLegend(String name, Collection<String> path) {
		super(name, path);
	}

	public QosBaseLegend(String name, Collection<String> path, Number current) {
		super(name, path, current);
	}

	public QosBaseLegend(String name, Collection<String> path, Number current, QosObjectPair objectPair) {
		super(name, path, current, objectPair);
	}

	public void setDrop(Number drop) {
		if (drop != null) {
			this.drop = drop;
		}
	}

	public void setMax(Number max) {
		this.max = max;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setIsLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public Number getDrop() {
		return drop;
	}

	public Number getMax() {
		// A null max returns Integer 0 rather than Double 0.0, so compare results through Number
		// values, not equals.
		return max != null ? max : 0;
	}

	public Color getColor() {
		return color;
	}

	public void setHasDrop(boolean flag) {
		this.hasDrop = flag;
	}

	public boolean hasDrop() {
		return hasDrop;
	}

	public boolean getIsLeaf() {
		return isLeaf;
	}
}
