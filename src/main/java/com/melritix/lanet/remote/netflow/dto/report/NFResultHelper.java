/*
 * Converts a map of FlexDataEntry lists into a map of NetFlowEntry lists under the same integer
 * keys, keeping the order within each list. Entries that already implement NetFlowEntry are added
 * as they are; others are wrapped in FlexFlowEntryFlowRecordImpl.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class NFResultHelper {
	
	public static Map<Integer, List<NetFlowEntry>> getTopNNetFlowEntries(Map<Integer, List<FlexDataEntry>> getTopNNetFlowEntries){
		Map<Integer, List<NetFlowEntry>> topNNetFlowEntries = new HashMap<>();
    	// A null map gives an empty result rather than null.
    	if(getTopNNetFlowEntries == null) return topNNetFlowEntries;
    	final Iterator<Entry<Integer, List<FlexDataEntry>>> iterator = getTopNNetFlowEntries.entrySet().iterator();
    	Entry<Integer, List<FlexDataEntry>> mapEntry;
    	Integer topKey;
    	List<NetFlowEntry> netFlowEntryList;
    	List<FlexDataEntry> engineFlowEntryList;
    	while(iterator.hasNext()){
    		mapEntry = iterator.next();
    		netFlowEntryList = new ArrayList<>();
    		topKey = mapEntry.getKey();
    		// The list goes into the result before it is filled, so a key whose source list is
    		// empty still maps to an empty list.
    		topNNetFlowEntries.put(topKey, netFlowEntryList);
    		engineFlowEntryList = mapEntry.getValue();
    		
    		// A null list value makes this for-each throw NullPointerException.
    		for(FlexDataEntry flexDataEntry : engineFlowEntryList) {
    			if(flexDataEntry instanceof NetFlowEntry){
    				netFlowEntryList.add((NetFlowEntry)flexDataEntry);
    			}else{
    				netFlowEntryList.add(new FlexFlowEntryFlowRecordImpl(flexDataEntry));
    			}
    		}
    	}
		return topNNetFlowEntries;
	}
}
