/*
 * Base value for a four-byte application tag, shown as its decimal integer. newInstance picks the
 * concrete tag kind from the first byte: 17 gives an FFApplicationTagTrafficClass and any other
 * byte gives an FFApplicationTagNbarApplication. The current options mapper is passed on to the
 * new instance. The mappedValue cache that subclasses fill is cleared whenever a mapper is set.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;

public class FFApplicationTag<M> extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldMappedValue<M, String, Integer>, Comparable<FFApplicationTag> {
    protected FlexFlowOptionsMapper flexFlowOptionsMapper;

    protected String mappedValue;

    public FFApplicationTag(byte[] value) {
        super(value);
    }

    public FFApplicationTag(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    @Override
    public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
        // Clearing the cache makes the next lookup use the new mapper.
        this.mappedValue = null;
        this.flexFlowOptionsMapper = flexFlowOptionsMapper;
    }

    public FlexFlowOptionsMapper getFlexFlowOptionsMapper() {
        return flexFlowOptionsMapper;
    }

    @Override
    public FFApplicationTag newInstance(byte[] value) {
    	// An empty array throws here, before any instance is made.
    	byte engineId =value[0];
    	if(engineId==(byte) 17) {
    		FFApplicationTagTrafficClass newInstance = new FFApplicationTagTrafficClass(value);
            newInstance.setFlexFlowOptionsMapper(flexFlowOptionsMapper);
            return newInstance;
    	} else {
    		FFApplicationTagNbarApplication newInstance = new FFApplicationTagNbarApplication(value);
            newInstance.setFlexFlowOptionsMapper(flexFlowOptionsMapper);
            return newInstance;
    	}
    	
    }

    @Override
    public M getMappedObjectValue() {
        return null;
    }

    @Override
    public String getObjectValue() {
        return getRawValue().toString();
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(FFApplicationTag o) {
        String thisApp = getObjectValue();
        String otherApp = o.getObjectValue();

        // Ordering is by string, so tag 10 sorts before tag 9.
        return thisApp.compareTo(otherApp);
    }
}
