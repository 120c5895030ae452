package com.melritix.lanet.commons.remote.request;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;

import java.util.Collection;

/**
 * In DataRequestImpl, getKey joins the path elements, so it can differ from the key passed to a
 * constructor.
 */
public interface DataRequest {

    /**
     * @return serial of the target device.
     */
    DeviceSerial getSerial();

    /**
     * @return type of data to request to the device.
     */
    String getKey();

    /**
     * @return path to the data.
     */
    Collection<String> getPath();

    /**
     * @return topN to return.
     */
    int getTopN();

    /**
     * @return object pair of the request.
     */
    QosObjectPair getObjectPair();

}
