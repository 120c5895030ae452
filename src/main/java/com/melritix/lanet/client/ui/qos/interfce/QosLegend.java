/*
 * Adds four optional statistics to the base QoS legend entry: one-hour and five-minute averages
 * and the 95th and 99th percentiles. They are held as plain Number fields, stay null until their
 * setters are called, and are not checked.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;

import java.util.Collection;

public class QosLegend extends QosBaseLegend {

    private Number avg1h;
    private Number avg5m;
    private Number percentile95;
    private Number percentile99;

    /**
     * Passes only the name and path to the base class; the current value and object pair are not
     * set by this constructor.
     */
    public QosLegend(String name, Collection<String> path){
        super(name,path);
    }
    
    public QosLegend(String name, Collection<String> path, Number current, QosObjectPair objectPair){
        super(name, path, current, objectPair);
    }
    
    

    public void setAvg1h(Number avg1h){
        this.avg1h=avg1h;
    }

    public void setAvg5m(Number avg5m){
        this.avg5m=avg5m;
    }

    public Number getAvg1h(){
        return avg1h;
    }

    public Number getAvg5m(){
        return avg5m;
    }

    
    public Number getPercentile95() {
        return percentile95;
    }

    
    public void setPercentile95(Number percentile95) {
        this.percentile95 = percentile95;
    }

    
    public Number getPercentile99() {
        return percentile99;
    }

    
    public void setPercentile99(Number percentile99) {
        this.percentile99 = percentile99;
    }
    
    
    
}
