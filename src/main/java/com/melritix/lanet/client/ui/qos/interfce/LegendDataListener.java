/*
 * Callback receiving legend data events typed to one QosBaseLegend subtype.
 */
package com.melritix.lanet.client.ui.qos.interfce;

public interface LegendDataListener<K extends QosBaseLegend> {
	public void newLegendData(QosLegendDataEvent<K> event);
}
