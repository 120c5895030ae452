/*
 * Marker type for router info objects; it only adds Serializable.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import java.io.Serializable;

public interface RouterInfoObject extends Serializable
{
}
