package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.io.Serializable;
import java.util.Date;

/**
 * Model event carrying LAN report data.
 */
public interface ILanReportEvent<T> extends ModelEvent, Serializable {

    /**
     * @return the direction of this report
     */
    String getDirection();

    /**
     * @return the interface indices represented by this model.
     */
    T getInterfaceIndices();

    /**
     * Shares type T with getInterfaceIndices and getTotal. The interface only requires that the
     * three return the same type, not what that type is.
     */
    T getInterfaceNames();

    /**
     * @return the matching interface name for the given device serial and current name
     */
    String getInterfaceName(DeviceSerial deviceSerial, String currentName);

    /**
     * @return the start date of this report data
     */
    Date getStartDate();

    /**
     * @return the end date of this report data
     */
    Date getEndDate();

    /**
     * @return the top N in data.
     */
    ImmutableList<LanReportDto> getTopNInDatas();

    /**
     * @return the top N out data.
     */
    ImmutableList<LanReportDto> getTopNOutDatas();

    /**
     * @return the total.
     */
    T getTotal();

    /**
     * @return the list of average data for in.
     */
    ImmutableList<LanReportDto> getAveragesIn();

    /**
     * @return the list of average data for out.
     */
    ImmutableList<LanReportDto> getAveragesOut();

    /**
     * @return the list of total data for in.
     */
    ImmutableList<LanReportDto> getTotalsIn();

    /**
     * @return the list of total data for out.
     */
    ImmutableList<LanReportDto> getTotalsOut();

    /**
     * @return Not null if the computation has failed.
     */
    Exception getException();

}
