/*
 * Produces the empty value of type T for a given DataRequest.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.request.DataRequest;

public interface DataStreamQueryServiceEmptyDataFactory<T>
{
    T getEmptyData(DataRequest request);
}
