/*
 * Serializable listener that receives each IpslaDeviceDataEvent through dataFired.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDataEvent;

import java.io.Serializable;

public interface IpslaDataListener extends Serializable
{
    void dataFired(IpslaDeviceDataEvent ev);
}
