/*
 * Describes one threshold: the variable it watches, its kind and direction, and up to two trigger
 * values kept as raw strings, linked to a performance monitor by id. Only the constructor sets the
 * fields and there are no setters, so an instance does not change after construction.
 */
package com.melritix.lanet.commons.core.msi;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * This POJO describes the threshold in the domain of MSI: what it is for and what its triggering value is.
 */
public class MsiThreshold implements Serializable
{

	/**
	 * Each constant carries a display name for showing to users.
	 */
	public static enum Type {
		SINGLE_EDGE("Single Edge"),
		HYSTERESIS("Hysteresis"),
		RANGE( "Range" );
		
		private String displayName;
		
		private Type( String displayName ) {
			this.displayName = displayName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
	}
	
	public static enum Direction {
		RISING("Rising"), 
		FALLING("Falling"),
		UNDEFINED("Undefined");
		
		private String displayName;
		
		private Direction( String displayName )
		{
			this.displayName = displayName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
	}
	
	private String variable;
	private Type type;
	private Direction direction;
	private String value1;
	private String value2;
	private BigInteger id;
	private BigInteger perfMonId;

	/**
	 * The arguments run id, perfmonId, type, direction, variable, value1, value2, so variable
	 * comes before the two values; nothing is checked or parsed.
	 */
	public MsiThreshold(BigInteger id, BigInteger perfmonId, MsiThreshold.Type type, MsiThreshold.Direction direction, String variable, String value1, String value2) {
		this.id = id;
		this.perfMonId = perfmonId;
		this.type = type;
		this.direction = direction;
		this.value1 = value1;
		this.value2 = value2;
		this.variable = variable;
	}

	
	public BigInteger getPerfMonId() {
		return perfMonId;
	}


	public BigInteger getId()
	{
		return id;
	}


	public Type getType() {
		return type;
	}

	public Direction getDirection() {
		return direction;
	}

	public String getVariable() {
		return variable;
	}
 
	public String getValue1() {
		return value1;
	}


	public String getValue2()
	{
		return value2;
	}

}
