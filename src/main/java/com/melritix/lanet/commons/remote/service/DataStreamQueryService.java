package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;

/**
 * A general service interface used to obtain a "DataStream" and retrieve data from that service.
 *
 * In case it supports getting data on the polling interval, a client must register with the service.
 *
 * In a case the service doesn't support getting data on polling intervals, client may implement polling on a client side.
 *
 *
 * @param <T> - data type
 */
public interface DataStreamQueryService<T> extends DataService<T, DataStreamRequest, DataRequest> { }
