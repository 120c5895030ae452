/*
 * Application tag for traffic classes. getMappedObjectValue first looks up this tag directly in
 * the options map. It then scans the map's keys of this class for the same traffic-class id in the
 * low 32 bits, and caches the processor's result as a NetFlowEntry. getObjectValue builds an
 * engine:type:class-id label from the tag bits and caches it.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

public class FFApplicationTagTrafficClass extends FFApplicationTag<NetFlowEntry> {

	private NetFlowEntry netFlowEntry;

	public FFApplicationTagTrafficClass(byte[] value) {
        super(value);
    }

    public FFApplicationTagTrafficClass(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFApplicationTagTrafficClass newInstance(byte[] value) {
        FFApplicationTagTrafficClass newInstance = new FFApplicationTagTrafficClass(value);
        newInstance.setFlexFlowOptionsMapper(flexFlowOptionsMapper);
        return newInstance;
    }

    @Override
    public NetFlowEntry getMappedObjectValue() {
    	if (netFlowEntry != null) {
            return netFlowEntry;
        }
    	
    	byte thisEngineId =getByteValue()[0];
    	byte[] byteIndex = getByteValue();
    	byteIndex[0] = 0;
    	byteIndex[0] = thisEngineId;
    	long thisApplicationTag = FFDataHelper.byteArrayToLong(getByteValue());
    	// The int cast keeps the low 32 bits of the tag as the traffic-class id.
    	int thisTrafficClassId = (int)(thisApplicationTag & 0xFFFFFFFF);

    	if (flexFlowOptionsMapper != null && flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor()!=null) {
    		
    		Map<Object, NetFlowEntry> entryMap = flexFlowOptionsMapper.getOptionsMap();
    		NetFlowEntry entry = entryMap.get(this);
    		if (entry==null) {
    			// The first key with a matching id wins, in map iteration order; keys of other
    			// classes are skipped.
    			for(Map.Entry<Object, NetFlowEntry> mapEntry:entryMap.entrySet()) {
    				if(mapEntry.getKey() instanceof FFApplicationTagTrafficClass) {
    					byte[] mappedkeyByteValue=((FFApplicationTagTrafficClass) mapEntry.getKey()).getByteValue();
    					long mappedKeyApplicationTag = FFDataHelper.byteArrayToLong(mappedkeyByteValue);
    			        int mappedKeyTrafficClassId = (int)(mappedKeyApplicationTag & 0xFFFFFFFF);
    			        
    			        if (mappedKeyTrafficClassId==thisTrafficClassId) {
    			        	entry =mapEntry.getValue();
    			        	break;
    			        }
    				}
    			}
    		}
    		
			if(entry!=null) {
				Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
                // The processor must return a NetFlowEntry here, or the cast fails.
                netFlowEntry = (NetFlowEntry) returnObject;
                return netFlowEntry;
			}
    	}

    	// Misses are not cached, so each later call repeats the lookup and the scan.
    	return null;
    }

    @Override
    public String getObjectValue() {
    	if(mappedValue!=null) {
    		return mappedValue;
    	}
    	
    	long thisApplicationTag = FFDataHelper.byteArrayToLong(getByteValue());
    	byte thisEngineId =getByteValue()[0];
    	// For a tag whose long is 0x110000030000002A and whose first byte is 17, the type is 3
    	// from bits 32 to 39 and the class id is 42, giving "17:3:42". The engine id prints as a
    	// signed byte.
    	int thisType = (int) (thisApplicationTag >> 32) & 0xFF;
    	int thisTrafficClassId = (int)(thisApplicationTag & 0xFFFFFFFF);
    	mappedValue=thisEngineId + ":" + thisType + ":" + thisTrafficClassId;
    	return mappedValue;
    }

    
}
