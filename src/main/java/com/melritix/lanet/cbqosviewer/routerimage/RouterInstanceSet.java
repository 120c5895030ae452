/*
 * ArrayList of router instance objects that also holds an optional Router and adds lookup by
 * ObjectIndex.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import java.util.ArrayList;

public abstract class RouterInstanceSet<Type extends RouterInstanceObject<?, ?>> extends ArrayList<Type>
{
    protected Router router;

    public RouterInstanceSet()
    {
        this.router = null;
    }

    public RouterInstanceSet(Router router)
    {
        this.router = router;
    }

    protected final Router getRouter()
    {
        return router;
    }

    /**
     * Scans the list in order and returns the first element with an equal ObjectIndex, or null if
     * none matches. The cost grows linearly with list size.
     */
    public Type get(ObjectIndex index)
    {
        for (Type t : this)
        {
            if (t.getObjectIndex().equals(index))
            {
                return t;
            }
        }
        return null;
    }
}
