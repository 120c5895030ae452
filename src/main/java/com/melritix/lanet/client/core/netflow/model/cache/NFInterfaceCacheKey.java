/*
 * Identifies one interface cache entry by a query time cut down to whole seconds plus a
 * placeholder flag, and defines equality and hashing on those two values.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;

import java.util.Date;

public class NFInterfaceCacheKey implements NFCacheKey {

	private final long endTime;
	private final boolean isPlaceholder;
	
	public static final boolean IS_PLACEHOLDER = true;
	public static final boolean IS_NOT_PLACEHOLDER = false;
	
	public NFInterfaceCacheKey( final long queryTime ) {
		// Keys made here never equal a placeholder key for the same second.
		this( queryTime, false );
	}
	
	public NFInterfaceCacheKey( final long queryTime, final boolean isPlaceholder ) {
		ValidationUtils.checkNegative( queryTime );

		// Truncation maps every time within one second to the same key, so 1234567 and 1234999
		// both become 1234000 and build equal keys.
		this.endTime = this.removeLeastSignificantDigits( queryTime );
		this.isPlaceholder = isPlaceholder;
	}

	private long removeLeastSignificantDigits( final long time ) {
		final long remainder = time % 1000L;

		return time - remainder;
	}

	public long getEndTime() {
		return this.endTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( int ) ( this.endTime ^ ( this.endTime >>> 32 ) );
		// 1231 and 1237 are the hash codes Boolean uses for true and false, keeping hashCode
		// consistent with equals.
		result = prime * result + ( isPlaceholder ? 1231 : 1237 );
		return result;
	}

	@Override
	public boolean equals( final Object object ) {
		if ( this == object ) {
			return true;
		}

		if ( object == null || this.getClass() != object.getClass() ) {
			return false;
		}

		final NFInterfaceCacheKey other = ( NFInterfaceCacheKey ) object;

		if ( this.endTime != other.endTime || this.isPlaceholder != other.isPlaceholder ) {
			return false;
		}

		return true;
	}

	public boolean isPlaceholder() {
		return this.isPlaceholder;
	}
	
	@Override
	public String toString() {
		return "QueryTime=" + this.endTime + ", Formatted Date=" + new Date( this.endTime ) + ", isPlaceholder=" + isPlaceholder;
	}

}
