/*
 * Keeps at most one class chart frame per class path for the one device and interface given at
 * construction. A repeated request for a path only brings its frame to the front. Closing a window
 * unregisters its frame, so a later request builds a new one, and closeAllClassFrame closes,
 * disposes and forgets every frame.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QosClassChartsManager {
    /**
     * Keyed by the path collection, so a lookup finds a frame only when given a collection equal
     * to the one it was stored under.
     */
    private Map<Collection<String>, QosClassFrame> classFrameMap;
    private DeviceSerial deviceSerial;
    private String interfaceName;

    public QosClassChartsManager(DeviceSerial deviceSerial, String interfaceName) {
        super();
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.classFrameMap = new HashMap<Collection<String>, QosClassFrame>();
    }


    public void showQosClassFrame(Frame parent, ClientServices services, DeviceSerial serial, String interfaceName, final Collection<String> path, QosObjectPair qosObjectPair) {
        // Requests for any other serial or interface are ignored.
        if (serial.equals(this.deviceSerial) && interfaceName.equals(this.interfaceName)) {
            if (classFrameMap.get(path) == null) {
                QosClassFrame frame = new QosClassFrame(parent, services, serial, path, qosObjectPair);
                // Closing the window removes the frame from the map through closeQosClassFrame.
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent event) {
                        closeQosClassFrame(path);
                    }
                });

                this.classFrameMap.put(path, frame);
                frame.setVisible(true);
            }
            this.classFrameMap.get(path).toFront();
        }
    }


    public void closeAllClassFrame() {
        for (QosClassFrame qosClassFrame : this.classFrameMap.values()) {
            qosClassFrame.close();
            qosClassFrame.dispose();
       }

        // The map is cleared once, after the loop, rather than changed while its values are
        // iterated.
        this.classFrameMap.clear();
    }

    public void closeQosClassFrame(Collection<String> path) {
        QosClassFrame frame = classFrameMap.get(path);
        // An unknown path does nothing.
        if (frame != null) {
            frame.close();
            this.classFrameMap.remove(path);
        }
    }

    public void setPollInterval(long pollInterval) {
        // Applies the interval to every frame open at the moment of the call.
        for (QosClassFrame qosClassFrame : this.classFrameMap.values()) {
            qosClassFrame.setPollInterval(pollInterval);
        }
    }
}
