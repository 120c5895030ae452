/*
 * Pairs a device serial with the QoS queue threshold data polled from it. It is the payload handed
 * to LanDetailedPollingManagerListener.firePollingData. The constructor passes both values to
 * ValidationUtils.checkNull and keeps them in final fields, and equality, hashing and the string
 * form all use that same pair.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class LanDetailedPollingEvent implements Serializable{

	private final DeviceSerial deviceSerial;
	private final QosQueueThresholdData qosQueueThresholdData;

	public LanDetailedPollingEvent(DeviceSerial deviceSerial, QosQueueThresholdData qosQueueThresholdData){
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(qosQueueThresholdData);

		this.deviceSerial = deviceSerial;
		this.qosQueueThresholdData = qosQueueThresholdData;
	}

	public DeviceSerial getDeviceSerial(){
		return this.deviceSerial;
	}

	public QosQueueThresholdData getData(){
		return this.qosQueueThresholdData;
	}

	@Override
	public boolean equals(Object obj){
		// getClass is compared instead of using instanceof, so an instance of a subclass never
		// equals a plain LanDetailedPollingEvent.
		if (this == obj){
			return true;
		}
		if (obj == null || getClass() != obj.getClass()){
			return false;
		}

		LanDetailedPollingEvent other = (LanDetailedPollingEvent)obj;
		return getDeviceSerial().equals(other.getDeviceSerial()) &&
		getData().equals(other.getData());
	}

	@Override
	public int hashCode(){
		// The same two fields that equals uses are mixed with the 97 multiplier, so equal events
		// hash alike.
		int hash = 7;
		hash = 97 * hash + Objects.hashCode(this.deviceSerial);
		hash = 97 * hash + Objects.hashCode(this.qosQueueThresholdData);
		return hash;
	}

	@Override
     public String toString(){
         return getClass().getSimpleName() + "[" +
                 "deviceSerial=" + getDeviceSerial() +
                 ", qosQueueThresholdData=" + getData() +
                 "]";
     }
}
