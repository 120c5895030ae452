/*
 * Abstract base for one router configuration entry, tied to its Router, a ConfigIndex, the set
 * that holds it and an info object. The constructor stores these and then calls retrieveInfo,
 * which lets subclasses fill in their info during construction.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import java.io.Serializable;

public abstract class RouterConfigurationObject<TypeGroup extends RouterConfigurationSet<?>, InfoType extends RouterInfoObject> implements Serializable
{
    private static final long serialVersionUID = 7094661232566633618L;

    protected Router router;

    protected ConfigIndex configIndex;

    protected TypeGroup objectTable;

    protected InfoType info;

    protected RouterConfigurationObject(Router router,
                                        ConfigIndex configIndex,
                                        TypeGroup objectTable,
                                        InfoType info)
    {
        this.router = router;
        // Stores a new ConfigIndex built from the argument rather than the caller's instance.
        this.configIndex = new ConfigIndex(configIndex);
        this.objectTable = objectTable;
        this.info = info;
        // Called from the constructor, so it runs before subclass field initializers and subclass
        // constructor bodies. An override must not rely on them.
        retrieveInfo();
    }

    public final ConfigIndex getConfigIndex()
    {
        return configIndex;
    }

    public final InfoType getInfo()
    {
        return info;
    }

    public final Router getRouter()
    {
        return router;
    }

    protected abstract void retrieveInfo();

    /**
     * Add to the table
     */
    public abstract void addToTable();
}
