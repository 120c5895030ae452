/*
 * Holds a QoSClassificationHierarchy that starts from its own bytes. Once an entry is attached, it
 * is replaced by one parsed from that entry's policy QoS classification hierarchy field. The
 * entry's value is fetched as an FFQoSClassHierarchy, and its bytes build a fresh hierarchy. The
 * options mapper is kept here and applied to whichever hierarchy is current, so
 * setFlexFlowOptionsMapper and setFlexDataEntry work in either order. getRawValue still returns
 * this field's own bytes, not the entry's.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

/**
 * QoS classification hierarchy derived from the entry's policy QoS classification hierarchy field.
 */
public class FFQoSClassHierarchyClassDerived
        extends AbstractFlexFlowFieldValue<QoSClassificationHierarchy, byte[]>
        implements FlexFlowFieldDerivedValue<QoSClassificationHierarchy, byte[]>,
        FlexFlowFieldMappedValue<String, QoSClassificationHierarchy, byte[]>, Comparable<FFQoSClassHierarchyClassDerived> {

    private FlexDataEntry entry;
    private QoSClassificationHierarchy hierarchy;
    private FlexFlowOptionsMapper flexFlowOptionsMapper;

    public FFQoSClassHierarchyClassDerived(byte[] value) {
        super(value);
        this.hierarchy = new QoSClassificationHierarchy(value);
    }

    @Override
    public FlexFlowFieldValue<QoSClassificationHierarchy, byte[]> newInstance(byte[] value) {
        return new FFQoSClassHierarchyClassDerived(value);
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;

        // Read the value through FFQoSClassHierarchy instead of getting the raw value from the entry
        FFQoSClassHierarchy hierarchy = (FFQoSClassHierarchy) entry.getFieldValue(SnmpInfoElements.POLICY_QOS_CLASSIFICATION_HIERARCHY, new FFQoSClassHierarchy(new byte[]{}));

        // When the entry yields null, the hierarchy built from the constructor bytes stays in
        // place.
        if (hierarchy != null) {
            this.hierarchy = new QoSClassificationHierarchy(hierarchy.getByteValue());
            // The new hierarchy is reattached to the stored mapper. If no mapper has been set yet,
            // this passes null, and a later setFlexFlowOptionsMapper call fills it in on the same
            // hierarchy.
            this.hierarchy.setFlexFlowOptionsMapper(this.flexFlowOptionsMapper);
        }
    }

    /**
     * The source field is fixed to the policy QoS classification hierarchy, so the id is not used.
     */
    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Do nothing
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
        this.hierarchy.setFlexFlowOptionsMapper(flexFlowOptionsMapper);
    }

    @Override
    public String getMappedObjectValue() {
        return getObjectValue().getClassificationString();
    }

    @Override
    public int compareTo(FFQoSClassHierarchyClassDerived o) {
        QoSClassificationHierarchy thisObj = getObjectValue();
        QoSClassificationHierarchy otherObj = o.getObjectValue();
        return thisObj.getClassificationString().compareTo(otherObj.getClassificationString());
    }
}
