/*
 * Wraps a raw byte field as a QoSClassificationHierarchy that is parsed once in the constructor.
 * It exposes the value three ways: the parsed object, the original bytes, and the hierarchy's
 * classification string as the mapped value. The options mapper set on this field is passed down
 * to the hierarchy, so the classification string can depend on that mapper.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;

public class FFQoSClassHierarchy
        extends AbstractFlexFlowFieldValue<QoSClassificationHierarchy, byte[]>
        implements FlexFlowFieldMappedValue<String, QoSClassificationHierarchy, byte[]>, Comparable<FFQoSClassHierarchy> {

    private final QoSClassificationHierarchy hierarchy;
    private FlexFlowOptionsMapper flexFlowOptionsMapper;

    public FFQoSClassHierarchy(byte[] value) {
        super(value);
        this.hierarchy = new QoSClassificationHierarchy(value);
    }

    @Override
    public FlexFlowFieldValue<QoSClassificationHierarchy, byte[]> newInstance(byte[] value) {
        return new FFQoSClassHierarchy(value);
    }

    @Override
    public QoSClassificationHierarchy getObjectValue() {
        return hierarchy;
    }

    @Override
    public byte[] getRawValue() {
        return getByteValue();
    }

    @Override
    public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
        this.flexFlowOptionsMapper = flexFlowOptionsMapper;
        // The mapper is forwarded so that the hierarchy itself uses it when building its
        // classification string, and not only this wrapper.
        this.hierarchy.setFlexFlowOptionsMapper(flexFlowOptionsMapper);
    }

    @Override
    public String getMappedObjectValue() {
        return getObjectValue().getClassificationString();
    }

    @Override
    public int compareTo(FFQoSClassHierarchy o) {
        QoSClassificationHierarchy thisObj = getObjectValue();
        QoSClassificationHierarchy otherObj = o.getObjectValue();
        return thisObj.getClassificationString().compareTo(otherObj.getClassificationString());
    }
}
