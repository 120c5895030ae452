/*
 * Router-wide set of queueing action instances, searched linearly by object index;
 * QueueingAction.addQueueingActionInstance adds to it.
 */
package com.melritix.lanet.cbqosviewer.routerimage.queueingaction;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class QueueingActionInstances extends RouterInstanceSet<QueueingActionInstance> {
    private static final long serialVersionUID = -5976213005298404822L;

    public QueueingActionInstances(Router router) {
        super(router);
    }

    /**
     * Returns the first instance whose object index is equal, or null when there is none; being
     * package-private, it can be called only from this package.
     */
    QueueingActionInstance getQueueingActionInstance(ObjectIndex objectIndex) {
        for (int i = 0; i < size(); i++) {
            QueueingActionInstance qActionInstance = get(i);
            if (qActionInstance.getObjectIndex().equals(objectIndex)) {
                return qActionInstance;
            }
        }
        return null;
    }
}
