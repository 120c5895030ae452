package com.melritix.lanet.server.monitor;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

/**
 * Class to transport collected metrics to user interface
 *
 */
public class NodeUtilizationStats {
    /**
     * Immutable value: every field is final and set once by the constructor.
     */
    private final AlertIdentifierType type;
    /**
     * As the monitors fill it, average is the mean of the last sample window and percentage is the
     * single newest reading, both in percent.
     */
    private final double average;
    private final double percentage;
    private final String nodeName;


    /**
     * Instantiate a UtilizationStats object
     * 
     * @param type AlertIdentifierType
     * @param average double
     * @param percentage double
     * @param nodeName String
     */
    public NodeUtilizationStats(AlertIdentifierType type, double average, double percentage, String nodeName) {
        this.type = type;
        this.average = average;
        this.percentage = percentage;
        this.nodeName = nodeName;
    }


    /**
     * @return the type
     */
    public AlertIdentifierType getType() {
        return type;
    }


    /**
     * @return the average
     */
    public double getAverage() {
        return average;
    }


    /**
     * @return the percentage
     */
    public double getPercentage() {
        return percentage;
    }


    /**
     * @return the nodeName
     */
    public String getNodeName() {
        return nodeName;
    }
}
