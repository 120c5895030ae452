/*
 * Composite identity for an interface cache: the cache type, wrapped in a basic type key, plus
 * device serial, interface name, flow direction and aggregation type. Two instances are equal only
 * when all five parts are equal, and hashCode folds in the same five parts so instances can serve
 * as map keys.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;

public class NFInterfaceCacheTypeKey implements NFCacheTypeKey {

	private final NFCacheTypeKey key;
	private final DeviceSerial serial;
	private final String interfaceName;
	private final NFFlowInterface direction;
	private final AggregatorBitRateAggregationType aggregateType;

	public NFInterfaceCacheTypeKey( final NFCacheType cacheType, final DeviceSerial serial, final String interfaceName, final NFFlowInterface direction, final AggregatorBitRateAggregationType aggregateType ) {
		ValidationUtils.checkNull( cacheType );
		ValidationUtils.checkNull( serial );
		ValidationUtils.checkNull( interfaceName );
		ValidationUtils.checkNull( direction );
		ValidationUtils.checkNull( aggregateType );

		// Wrapping the type lets equality and getCacheType delegate to the basic key instead of
		// handling the raw type.
		this.key = new NFBasicCacheTypeKey( cacheType );
		this.serial = serial;
		this.interfaceName = interfaceName;
		this.direction = direction;
		this.aggregateType = aggregateType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The null branches fold a null part in as 0; the constructor passes every part through
		// checkNull beforehand.
		result = prime * result + ( ( this.aggregateType == null ) ? 0 : this.aggregateType.hashCode() );
		result = prime * result + ( ( this.direction == null ) ? 0 : this.direction.hashCode() );
		result = prime * result + ( ( this.interfaceName == null ) ? 0 : this.interfaceName.hashCode() );
		result = prime * result + ( ( this.key == null ) ? 0 : this.key.hashCode() );
		result = prime * result + ( ( this.serial == null ) ? 0 : this.serial.hashCode() );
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

		final NFInterfaceCacheTypeKey other = ( NFInterfaceCacheTypeKey ) object;

		// Each part is compared by value, and a mismatch in any one of them makes the keys
		// unequal.
		if ( !this.key.equals( other.key )
				|| !this.serial.equals( other.serial )
				|| !this.interfaceName.equals( other.interfaceName )
				|| !this.direction.equals( other.direction )
				|| !this.aggregateType.equals( other.aggregateType ) ) {
			return false;
		}

		return true;
	}

	@Override
	public NFCacheType getCacheType() {
		return this.key.getCacheType();
	}
	
	@Override
	public String toString() {
		// The text leaves out the cache type, so keys that differ only in type print alike.
		return "CacheName=" + this.serial.getSerialString() + "-" + this.interfaceName + "-" + this.direction + "-" + this.aggregateType.toString();
	}

	public DeviceSerial getSerial() {
		return this.serial;
	}

	public String getInterfaceName() {
		return this.interfaceName;
	}

	public NFFlowInterface getDirection() {
		return this.direction;
	}

	public AggregatorBitRateAggregationType getAggregateType() {
		return this.aggregateType;
	}

}
