package com.melritix.lanet.netflow.filters.display.components.model;

import java.io.Serializable;

/****************************************************************************************************
 *  ProtocolApplicationEntry Class
 *
 *  ProtocolApplicationEntry is an abstract class that can be used to model an entry that
 *  can be used in the definition of a protocol application.
 ****************************************************************************************************/
public abstract class ProtocolApplicationEntry implements Serializable
{
    /**
     * Each subclass states whether it may be changed; references always answer false.
     */
    abstract public boolean isEditable();
}
