package com.melritix.lanet.commons.core.qos;

/**
 * An interface for receiving notifications about changes in class information data.
 */
public interface QosClassInfoListener extends QosListener {

    /**
     * This method is invoked when class info data changes are detected.
     *
     * @param event the event carrying the class info data
     */
    void classInfoChanged(QosQueryEvent event);
}
