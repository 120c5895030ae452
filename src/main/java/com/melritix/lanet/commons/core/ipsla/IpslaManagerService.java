/*
 * Extends the remote IpslaManager contract with one extra method, fireState.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.lanet.commons.remote.service.IpslaManager;

public interface IpslaManagerService extends IpslaManager {

    public void fireState();
}
