/*
 * A serializable dashboard event that reports its size through getSize.
 */
package com.melritix.lanet.commons.remote.dto.ipsla.dashboard;

import java.io.Serializable;

public interface IpslaDashboardEvent extends Serializable {

    int getSize();

}
