/*
 * Carries a replacement list of legends and a separate total legend to legend data listeners such
 * as the legend panel. The one-argument constructor starts with an empty list and a total legend
 * named "Total" with an empty list, and setNewLegends swaps both together.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class QosLegendDataEvent<K extends QosBaseLegend> extends EventObject implements Serializable
{
    private List<K> newLegends;

	private QosLegend totalLegend;

    public QosLegendDataEvent(Object source) {
		super(source);
		this.newLegends = new ArrayList<K>();
		this.totalLegend = new QosLegend("Total", new ArrayList<String>());
	}
	
	public QosLegendDataEvent(Object source, List<K> newLegends, QosLegend totalLegend) {
		super(source);
		this.newLegends = newLegends;
		this.totalLegend = totalLegend;
	}
	
	public void setNewLegends(List<K> newLegends, QosLegend totalLegend) {
		this.newLegends = newLegends;
		this.totalLegend = totalLegend;
	}
	
	public List<K> getNewLegends() {
		return this.newLegends;
	}
	
	public QosLegend getTotalLegend() {
		return this.totalLegend;
	}
}
