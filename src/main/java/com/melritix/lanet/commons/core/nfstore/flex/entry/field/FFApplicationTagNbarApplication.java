/*
 * Resolves an application tag to a display name. getObjectValue tries, in turn, a derived
 * application taken from the attached entry's record, the cached mappedValue, the mapper's options
 * map, the mapper's string mapping, and finally the NBAR_ID_TO_STRING extractor on the raw bytes.
 * The options map is keyed by tag values, and this instance is itself the lookup key. Results from
 * a direct map lookup and from the string mapping are cached in mappedValue.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Map;

public class FFApplicationTagNbarApplication extends FFApplicationTag<String> implements FlexFlowFieldDerivedValue<String, Integer> {
    private FlexDataEntry entry;

    /**
     * Once set, it wins over every other source in getObjectValue.
     */
    private DerivedApplication derivedApplication;
    
    public FFApplicationTagNbarApplication(byte[] value) {
        super(value);
    }

    public FFApplicationTagNbarApplication(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFApplicationTagNbarApplication newInstance(byte[] value) {
        FFApplicationTagNbarApplication newInstance = new FFApplicationTagNbarApplication(value);
        newInstance.setFlexFlowOptionsMapper(flexFlowOptionsMapper);
        return newInstance;
    }

    @Override
    public String getMappedObjectValue() {
    	return getObjectValue();
    }

    @Override
    public String getObjectValue() {
    	// Derived value, if any.
        if (derivedApplication != null) {
            return derivedApplication.getNameWithSourceAnnotation();
        }
        
        // Return cached mapped value if available.
        if (mappedValue != null) {
            return mappedValue;
        }

    	// With a value processor, the options map is consulted; with a mapper but no processor,
    	// only getMappedString is used.
    	if (flexFlowOptionsMapper != null && flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor()!=null) {
    		Map<Object, NetFlowEntry> entryMap = flexFlowOptionsMapper.getOptionsMap();
    		// This local entry is an options-map value and hides the entry field.
    		NetFlowEntry entry = entryMap.get(this);
    		if(entry!=null) {
    			Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
    			mappedValue = String.valueOf(returnObject);
                return mappedValue;
    		} else {
    			// When the mapper works on the application-id element, a two-byte tag is retried
    			// as a four-byte key with two leading zero bytes. For example, bytes {0x01, 0x2C}
    			// become {0, 0, 0x01, 0x2C}. This result is not cached.
    			if (SnmpInfoElements.APPLICATION_ID.getId().equals(flexFlowOptionsMapper.getInfoElementId())) {
    				byte[] array = getByteValue();
    		        if (array.length == 2) {
    		        	entry = entryMap.get(newInstance(new byte[] { 0, 0, array[0], array[1]}));
    		        	if(entry!=null) {
    		    			Object returnObject = flexFlowOptionsMapper.getFlowOptionsTypeValueProcessor().getValue(entry);
    		                return String.valueOf(returnObject);
    		    		}
    		        }
    		     }
    		}
    	} else if(flexFlowOptionsMapper != null) {
    		// The tag is looked up as its decimal string, so raw 80 becomes "80".
    		int nbarIndex = getRawValue();
    		String mappedString = flexFlowOptionsMapper.getMappedString(String.valueOf(nbarIndex));
    		if(mappedString!=null) {
    			mappedValue = mappedString;
    			return mappedValue;
    		}
    	}

        return GeneralExtractors.NBAR_ID_TO_STRING.extract(getByteValue());
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        // Passing null keeps any earlier derived application.
        if (this.entry != null) {
            this.derivedApplication = FlexDataRecordExtractors.APPLICATION_MATCH_NAME.extract(this.entry.getFlexDataRecord());
        }
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Do nothing.
    }
}
