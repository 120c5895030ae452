package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.commons.collection.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node in a hierarchy of router objects. Children are tracked by InstanceIdentifier, not by
 * object reference.
 */
public abstract class RouterInstanceObject<ConfigType extends RouterConfigurationObject<?, ?>, StatsType extends RouterStatsObject> implements Serializable
{
    private static final long serialVersionUID = -6005747843787982753L;

    // Router object
    protected Router router;

    // InstanceIdentifier object that helps identify this object
    protected InstanceIdentifier instanceIdentifier;

    // Declare the configuration for this object
    protected ConfigType configObject;

    // A RouterInstanceObject that is one level above this in hierarchy
    // If this is TopLevel Object, parent will be null
    protected RouterInstanceObject<?, ?> parent;

    // Host children Objects of these objects here
    protected List<InstanceIdentifier> children;

    // Declare the statistics for this object
    protected StatsType stats;

    protected RouterInstanceObject(Router router,
                                   InstanceIdentifier instanceIdentifier,
                                   RouterInstanceObject<?, ?> parent,
                                   ConfigType configObject,
                                   StatsType statsObject)
    {
        // configObject and parent may be null; router, identifier and stats may not.
        if (router == null)
        {
            throw new IllegalArgumentException("router is null");
        }
        if (instanceIdentifier == null)
        {
            throw new IllegalArgumentException("instanceIdentifier is null");
        }
        if (statsObject == null)
        {
            throw new IllegalArgumentException("statsObject is null");
        }
        this.router = router;
        this.instanceIdentifier = instanceIdentifier;
        this.configObject = configObject;
        this.stats = statsObject;
        this.children = new ArrayList<>();
        this.parent = parent;
        // Because a child registers in its own constructor, creating it is enough to link it to
        // its parent. add ignores duplicates.
        if (parent != null)
        {
            // Add to parent children
            parent.add(instanceIdentifier);
        }
    }

    /**
     * @return Returns the router of this object.
     */
    public final Router getRouter()
    {
        return router;
    }

    /**
     * Returns the config for this object.
     *
     * @return Returns the config for this object.
     */
    public final ConfigType getConfigObject()
    {
        return configObject;
    }

    /**
     * Removes the child.
     *
     * @param child The child to be removed.
     */
    public final void remove(RouterInstanceObject<?, ?> child)
    {
        // Removes by identifier. A null child, or one not present, is ignored.
        if (child != null)
        {
            this.children.remove(child.getInstanceIdentifier());
        }
    }

    /**
     * Adds a child.  This could be a leaf node or an intermediate node.
     *
     * @param child The child to be added
     */
    public final void add(InstanceIdentifier child)
    {
        // Keeps children free of duplicates by InstanceIdentifier equality. The contains check is
        // linear, so each add costs more as the list grows.
        if (!this.children.contains(child))
        {
            this.children.add(child);
        }
    }

    /**
     * Returns a {@code List} of all of the children of this object.
     *
     * @return Returns a {@code List} of all of the children of this object.
     */
    public final Collection<InstanceIdentifier> children()
    {
        return CollectionUtils.toImmutableList(this.children);
    }

    /**
     * Returns the {@code InstanceIdentifier} for this object
     *
     * @return Returns the {@code InstanceIdentifier} for this object
     */
    public final InstanceIdentifier getInstanceIdentifier()
    {
        return this.instanceIdentifier;
    }

    /**
     * Returns the object index of this object.
     *
     * @return Returns the object index of this object.
     */
    public final ObjectIndex getObjectIndex()
    {
        return this.instanceIdentifier.getObjectIndex();
    }

    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask()
    {
        return this.stats.getRefreshStatsTask();
    }

    public StatsType getStats()
    {
        return this.stats;
    }

    /**
     * Stats may be replaced but never set to null, which keeps getRefreshStatsTask and getStats
     * from returning through a null.
     */
    public void setStats(StatsType stats)
    {
        if (stats == null)
        {
            throw new IllegalArgumentException("stats is null");
        }
        this.stats = stats;
    }

    public abstract RouterInstanceObject<?, ?> getParent();

    /**
     * Equality depends only on the exact class and instanceIdentifier; config, stats, parent and
     * children are ignored. hashCode uses the same identifier.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        return this.instanceIdentifier.equals(((RouterInstanceObject<?, ?>) obj).instanceIdentifier);
    }

    @Override
    public int hashCode()
    {
        return this.instanceIdentifier.hashCode();
    }

}
