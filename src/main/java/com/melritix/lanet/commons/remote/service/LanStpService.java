/*
 * Manages StpDataListener registrations; fireDataCache takes no arguments and returns nothing.
 */
package com.melritix.lanet.commons.remote.service;

public interface LanStpService
{
    void addDataListener(StpDataListener dataListener);

    void removeDataListener(StpDataListener dataListener);

    void fireDataCache();
}
