/*
 * Registers and unregisters the IpslaDataListener instances that receive IPSLA data events.
 */
package com.melritix.lanet.commons.remote.service;

public interface IpslaManager
{
    public void addListener(IpslaDataListener l);

    public void removeListener(IpslaDataListener l);
}
