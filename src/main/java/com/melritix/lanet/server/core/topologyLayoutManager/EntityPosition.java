package com.melritix.lanet.server.core.topologyLayoutManager;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Where the user placed one topology entity: its topology id and x/y coordinates. Read from and
 * written to the web UI as JSON and stored in the layout file.
 */
public class EntityPosition {
	private String id;
	private double x;
	private double y;

	/**
	 * JAXB and Jackson need a no-argument constructor.
	 */
	public EntityPosition() {
	}

	public EntityPosition(String id, double x, double y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}

	public EntityPosition(EntityPosition other) {
		this(other.id, other.x, other.y);
	}

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	@XmlAttribute
	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		EntityPosition that = (EntityPosition) o;
		return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0 && Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, x, y);
	}
}
