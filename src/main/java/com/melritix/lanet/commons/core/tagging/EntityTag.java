/*
 * Represents a tag as a trimmed, non-empty name paired with an EntityTagType, created through
 * static factories; the WAN, XCon and Data Center factories return shared instances. Equality and
 * hashing use both name and type. compareTo orders WAN first, then XCon, then site tags, then the
 * rest by name. getDisplayName, which toString also returns, shows the type label for WAN and XCon
 * and the stored name for every other type.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * This class represents a named tag of a given {@link EntityTagType}.
 */
@Immutable
public class EntityTag implements Labeled, Comparable<EntityTag>, Serializable {
	private final String name;
	private final EntityTagType type;

	/**
	 * Each shared instance takes its type's display name as its tag name, so WAN_INSTANCE is named
	 * "WAN", XCON_INSTANCE "XCon" and DATA_CENTER_INSTANCE "Data Center"; newInstance("Data
	 * Center", DATA_CENTER) therefore equals getDataCenterInstance().
	 */
	private static final EntityTag WAN_INSTANCE = new EntityTag( EntityTagType.WAN.getDisplayName(), EntityTagType.WAN );
	private static final EntityTag XCON_INSTANCE = new EntityTag( EntityTagType.XCON.getDisplayName(), EntityTagType.XCON );
	private static final EntityTag DATA_CENTER_INSTANCE = new EntityTag( EntityTagType.DATA_CENTER.getDisplayName(), EntityTagType.DATA_CENTER );

	/**
	 * Trimming happens before the emptiness check, so " Lab " is stored as "Lab" and a name of
	 * only spaces is checked as the empty string. Two names that differ only in surrounding spaces
	 * give equal tags.
	 */
	private EntityTag( String name, EntityTagType type ) {
		ValidationUtils.checkAllNull( name, type );
		name = name.trim();
		ValidationUtils.checkEmptyString( name );
		this.name = name;
		this.type = type;
	}

	public static EntityTag newInstance( final String name, final EntityTagType type ) {
		return new EntityTag( name, type );
	}
	
	public static EntityTag getWanInstance() {
		return WAN_INSTANCE;
	}
	
	public static EntityTag getXConInstance() {
		return XCON_INSTANCE;
	}
	
	public static EntityTag getDataCenterInstance() {
		return DATA_CENTER_INSTANCE;
	}

	public static EntityTag newSiteInstance( final String siteName ) {
		return new EntityTag( siteName, EntityTagType.SITE );
	}
	
	public static EntityTag newLabelInstance( final String label ) {
		return new EntityTag( label, EntityTagType.LABEL );
	}

	public static EntityTag newServiceProviderInstance( final String spName ) {
		return new EntityTag( spName, EntityTagType.SERVICE_PROVIDER );
	}
	
	/**
	 * The capacity is stored as its decimal string, so 1000L gives a tag named "1000" of type
	 * INPUT_CAPACITY.
	 */
	public static EntityTag newInputCapacityInstance( final Long capacity ) {
		ValidationUtils.checkNull( capacity );
		return new EntityTag( capacity.toString(), EntityTagType.INPUT_CAPACITY );
	}
	
	public static EntityTag newOutputCapacityInstance( Long capacity ) {
		ValidationUtils.checkNull( capacity );
		return new EntityTag( capacity.toString(), EntityTagType.OUTPUT_CAPACITY );
	}

	public static EntityTag newStringInstance( final String name ) {
		return new EntityTag( name, EntityTagType.STR );
	}

	public String getName() {
		return name;
	}

	public EntityTagType getType() {
		return type;
	}
	
	/**
	 * Each type carries a label and a display name. They differ for STR ("Str" vs "Tag") and for
	 * the two-word types such as SERVICE_PROVIDER and DATA_CENTER, and they are the same for WAN,
	 * XCON, SITE, LABEL and CAPACITY.
	 */
	public enum EntityTagType implements Labeled {

		WAN( "WAN", "WAN" ),
		XCON( "XCon", "XCon" ),
		SITE( "Site", "Site" ),
		STR( "Str", "Tag" ),
		LABEL( "Label", "Label" ),
		CAPACITY( "Capacity", "Capacity" ),
		INPUT_CAPACITY( "InputCapacity", "Input Capacity" ),
		OUTPUT_CAPACITY( "OutputCapacity", "Output Capacity" ),
		SERVICE_PROVIDER( "ServiceProvider", "Service Provider" ),
		DATA_CENTER( "DataCenter", "Data Center" );

		private String label;
		
		private String displayName;

		private EntityTagType( final String label, final String displayName ) {
			this.label = label;
			this.displayName = displayName;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		/**
		 * This method matches against the label of this
		 * {@link EntityTagType} enum and also against its display name.
		 * 
		 * @param name
		 * @return
		 */
		public static EntityTagType getEnumForLabel( final String name ) {
			// Constants are tried in declaration order, label before display name, both
			// case-sensitively. So "Str" and "Tag" both give STR, "Input Capacity" gives
			// INPUT_CAPACITY, and "tag" matches nothing and throws.
			ValidationUtils.checkEmptyString( name );
			for (final EntityTagType type : EntityTagType.values()) {
				if ( type.label.equals( name ) ) {
					return type;
				} else if ( type.displayName.equals( name ) ) {
					return type;
				}
			}
			final String msg = "Couldn't find enum with display name " + name + ".";
			throw new IllegalArgumentException( msg );
		}
	}

	/**
	 * Comparing a WAN tag with a SITE tag returns -1 at the first check. Two SITE tags "b" and "A"
	 * pass all three type checks and fall through to the name comparison, so "A" sorts first.
	 */
	@Override
	public int compareTo(
			final EntityTag that ) {
		if ( this.type != that.type && ( this.type == EntityTagType.WAN || that.type == EntityTagType.WAN ) ) {
			return this.type == EntityTagType.WAN ? -1 : 1;
		}
		if ( this.type != that.type && ( this.type == EntityTagType.XCON || that.type == EntityTagType.XCON ) ) {
			return this.type == EntityTagType.XCON ? -1 : 1;
		}
		if ( ( this.type == EntityTagType.SITE && that.type != EntityTagType.SITE ) || ( this.type != EntityTagType.SITE && that.type == EntityTagType.SITE ) ) {
			return this.type == EntityTagType.SITE ? -1 : 1;
		}
		// When names are equal ignoring case, the case-sensitive comparison breaks the tie,
		// putting "A" before "a". Equal names then fall to enum declaration order, so STR "x"
		// precedes LABEL "x". The result is 0 only when both name and type match, which keeps
		// compareTo in line with equals.
		final int res = String.CASE_INSENSITIVE_ORDER.compare( this.name, that.name );
		if ( res != 0 ) {
			return res;
		}
		final int cs = this.name.compareTo( that.name );
		return cs != 0 ? cs : this.type.compareTo( that.type );
	}

	@Override
	public String getDisplayName() {
		// WAN and XCON show the type label whatever name is stored; every other type shows the
		// name, so a site tag "Lab" displays as "Lab".
		switch (this.type) {
			case WAN:
			case XCON:
				return type.label;
			case SITE:
			case STR:
			case LABEL:
			case CAPACITY:
			case INPUT_CAPACITY:
			case OUTPUT_CAPACITY:
			case SERVICE_PROVIDER:
			case DATA_CENTER:
			default:
				return this.name;
		}
	}

	@Override
	public String toString() {
		return this.getDisplayName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses the same two fields that equals compares, so equal tags always hash alike.
		result = prime * result + ( ( this.name == null ) ? 0 : this.name.hashCode() );
		result = prime * result + ( ( this.type == null ) ? 0 : this.type.hashCode() );
		return result;
	}

	@Override
	public boolean equals(
			final Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		if ( this.getClass() != obj.getClass() ) {
			return false;
		}
		final EntityTag other = (EntityTag) obj;
		if ( this.name == null ) {
			if ( other.name != null ) {
				return false;
			}
		} else if ( !this.name.equals( other.name ) ) {
			return false;
		}
		// Types are enum constants, so identity comparison is enough here.
		if ( this.type != other.type ) {
			return false;
		}
		return true;
	}
}
