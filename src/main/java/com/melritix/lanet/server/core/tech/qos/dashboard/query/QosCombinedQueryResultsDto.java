/*
 * Holds a QoS query result made of a class-based result DTO, an NBAR result DTO and four key-count
 * totals, split by traffic kind and direction. The aggregating processor stores one of these per
 * device serial and builds a combined one from them. The direction-taking setters and getters send
 * INPUT to the inbound field and any other value to the outbound field. Both nested DTOs start as
 * new instances and all counts start at zero, so a fresh object reads as non-null DTOs with zero
 * totals.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.qos.QosOptionsManager;

public class QosCombinedQueryResultsDto {
    /**
     * Starts null and is only filled through the setter, so callers must set it before relying on
     * the getter.
     */
    private QosOptionsManager qosOptionsManager = null;
    private QosClassQueryResultsDto qosClassQueryResultsDto = new QosClassQueryResultsDto();
    private QosNbarQueryResultsDto qosNbarQueryResultsDto = new QosNbarQueryResultsDto();
    /**
     * These totals sit beside any counts held inside the nested DTOs; the aggregator writes both
     * with the same sums so the two paths agree.
     */
    private long totalInNbarKeyCount = 0;
    private long totalOutNbarKeyCount = 0;
    private long totalInClassKeyCount = 0;
    private long totalOutClassKeyCount = 0;

    public QosOptionsManager getQosOptionsManager() {
        return qosOptionsManager;
    }

    public void setQosOptionsManager(QosOptionsManager qosOptionsManager) {
        this.qosOptionsManager = qosOptionsManager;
    }

    public void setQosClassQueryResultsDto(QosClassQueryResultsDto qosClassQueryResultsDto) {
        this.qosClassQueryResultsDto = qosClassQueryResultsDto;
    }

    public void setQosNbarQueryResultsDto(QosNbarQueryResultsDto qosNbarQueryResultsDto) {
        this.qosNbarQueryResultsDto = qosNbarQueryResultsDto;
    }

    public QosClassQueryResultsDto getQosClassQueryResultsDto() {
        return this.qosClassQueryResultsDto;
    }

    public QosNbarQueryResultsDto getQosNbarQueryResultsDto() {
        return this.qosNbarQueryResultsDto;
    }

    /**
     * INPUT.equals(direction) is null-safe, so a null or any non-INPUT direction writes the
     * outbound count rather than throwing.
     */
    public void setTotalNbarKeyCount(InterfaceDirection direction, long keyCount) {
        if (InterfaceDirection.INPUT.equals(direction)) {
            totalInNbarKeyCount = keyCount;
        } else {
            totalOutNbarKeyCount = keyCount;
        }
    }

    public void setTotalClassKeyCount(InterfaceDirection direction, long keyCount) {
        if (InterfaceDirection.INPUT.equals(direction)) {
            totalInClassKeyCount = keyCount;
        } else {
            totalOutClassKeyCount = keyCount;
        }
    }

    /**
     * Same routing as the setters: only INPUT reads the inbound field, and every other value, null
     * included, reads the outbound one.
     */
    public long getTotalNbarKeyCount(InterfaceDirection direction) {
        if (InterfaceDirection.INPUT.equals(direction)) {
            return totalInNbarKeyCount;
        } else {
            return totalOutNbarKeyCount;
        }
    }

    public long getTotalClassKeyCount(InterfaceDirection direction) {
        if (InterfaceDirection.INPUT.equals(direction)) {
            return totalInClassKeyCount;
        } else {
            return totalOutClassKeyCount;
        }
    }
}
