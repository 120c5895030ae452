/*
 * Ties one runtime occurrence of a queueing action, identified by an object index, to its parent
 * class-map instance and to the configured QueueingAction it uses. The constructor looks that
 * configuration up by config index in the router's QueueingActions set. It gives the base class a
 * new QueueingActionStats built for the same object index.
 */
package com.melritix.lanet.cbqosviewer.routerimage.queueingaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;

public class QueueingActionInstance
        extends RouterInstanceObject<QueueingAction, QueueingActionStats> {

    private static final long serialVersionUID = 1903445165365751427L;

    public QueueingActionInstance(Router router,
                                  ClassMapInstance cmi,
                                  ConfigIndex configIndex,
                                  ObjectIndex objectIndex) {

        // getQueueingAction returns null when no action with this config index has been added yet,
        // and that null is passed on as the configuration object; the identifier is built twice,
        // once for the instance and once for its stats.
        super(router,
                new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.QUEUEING_ACTION),
                cmi,
                router.getQueueingActions().getQueueingAction(configIndex),
                new QueueingActionStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.QUEUEING_ACTION))
        );
    }

    public ClassMapInstance getClassMap() {
        return getParent();
    }

    public QueueingAction getQueueingAction() {
        return configObject;
    }

    @Override
    public ClassMapInstance getParent() {
        return (ClassMapInstance) parent;
    }
}
