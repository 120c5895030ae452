package com.melritix.lanet.server.viptela;

import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;

import java.util.Collection;

/**
 * Implementations receive the data points the BFD rollup service gathers and act on them
 * downstream.
 */
public interface ViptelaBfdRollupServiceListener {
	/**
	 * Receives a collection of BFD data points from the BFD rollup service and performs some task on them
	 * @param viptelaApiData A collection of data points to be processed downstream
	 */
	void receiveData(Collection<ViptelaApiAppRouteStatisticsModel> viptelaApiData);
}
