/*
 * ArrayList of configuration items that also holds a Router. The Router is null when the set is
 * built with the no-argument constructor.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import java.util.ArrayList;

public abstract class RouterConfigurationSet<Type> extends ArrayList<Type>
{
    protected Router router;

    public RouterConfigurationSet()
    {
        this.router = null;
    }

    public RouterConfigurationSet(Router router)
    {
        this.router = router;
    }

    protected final Router getRouter()
    {
        return router;
    }
}
