/*
 * Describes one tag and the device interfaces it is attached to. Each (DeviceSerial, interface
 * name) pair becomes a TaggedObject that holds the serial's string form. A caller can fill an
 * instance step by step through the no-argument constructor and the setters, or build the whole
 * list at once with the two-argument constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.ArrayList;
import java.util.List;

public class TagResponse extends MetadataWrappedResponse {
    private String tagName;
    private List<TaggedObject> taggedObjects;

    public TagResponse() {
        this.taggedObjects = new ArrayList<>();
    }

    /**
     * Pairs become TaggedObjects in list order, and duplicate pairs give duplicate entries. A null
     * list, or a pair whose DeviceSerial is null, throws NullPointerException at the loop or at
     * getSerialString.
     */
    public TagResponse(String tagName, List<Pair<DeviceSerial, String>> deviceSerialInterfacePairs) {
        this.tagName = tagName;
        this.taggedObjects = new ArrayList<>();
        for (Pair<DeviceSerial, String> deviceInterfacePair : deviceSerialInterfacePairs) {
            DeviceSerial deviceSerial = deviceInterfacePair.getFirst();
            String interfaceName = deviceInterfacePair.getSecond();
            this.taggedObjects.add(new TaggedObject(deviceSerial.getSerialString(), interfaceName));
        }
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public List<TaggedObject> getTaggedObjects() {
        return taggedObjects;
    }

    public void setTaggedObjects(List<TaggedObject> taggedObjects) {
        this.taggedObjects = taggedObjects;
    }

    /**
     * Holds only strings, so the response carries the serial's text form and never the
     * DeviceSerial object itself.
     */
    private class TaggedObject {
        private String deviceSerial;
        private String interfaceName;

        public TaggedObject(String deviceSerial, String interfaceName) {
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
        }

        public String getDeviceSerial() {
            return deviceSerial;
        }

        public void setDeviceSerial(String deviceSerial) {
            this.deviceSerial = deviceSerial;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public void setInterfaceName(String interfaceName) {
            this.interfaceName = interfaceName;
        }

    }
}
