/*
 * Swing list model over a mutable list, where resources are matched by a key from the supplied
 * identity function rather than by equals. Each mutating method changes the list and then fires
 * the matching AbstractListModel event so that attached views refresh. Update replaces the stored
 * element with the new object that has the same key.
 */
package com.melritix.commons.grpc.swing;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.AbstractListModel;

public class ResourceListModel<R> extends AbstractListModel<R> {

    /**
     * Maps a resource to the key that indexOf compares with Objects.equals; with an id field as
     * key, a fresh copy of an edited resource finds its old slot.
     */
    private final Function<R, Object> getResourceIdentity;
    /**
     * Protected, so a subclass that changes this list directly must fire the matching events
     * itself.
     */
    protected final List<R> resources = new ArrayList<>();


    public ResourceListModel(Function<R, Object> getResourceIdentity) {
        ValidationUtils.checkNull(getResourceIdentity);

        this.getResourceIdentity = getResourceIdentity;
    }


    public void add(R resource) {
        ValidationUtils.checkNull(resource);

        int index = resources.size();
        resources.add(resource);
        fireIntervalAdded(this, index, index);
    }

    public void add(int index, R resource) {
        ValidationUtils.checkNull(resource);

        resources.add(index, resource);
        fireIntervalAdded(this, index, index);
    }

    /**
     * Swaps the resource with the previous element; a resource already first, or not found (index
     * -1), is left alone. Moving index 2 fires a change over rows 1 to 2.
     */
    public void moveUp(R resource) {
        ValidationUtils.checkNull(resource);

        int index = indexOf(resource);
        if (index > 0) {
            R temp = resources.get(index - 1);
            resources.set(index - 1, resources.get(index));
            resources.set(index, temp);
            fireContentsChanged(this, index - 1, index);
        }
    }

    /**
     * Mirrors moveUp: the last element and a missing one stay where they are.
     */
    public void moveDown(R resource) {
        ValidationUtils.checkNull(resource);

        int index = indexOf(resource);
        if (index >= 0 && index + 1 < resources.size()) {
            R temp = resources.get(index + 1);
            resources.set(index + 1, resources.get(index));
            resources.set(index, temp);
            fireContentsChanged(this, index, index + 1);
        }
    }

    public void remove(R resource) {
        ValidationUtils.checkNull(resource);

        int index = indexOf(resource);
        if (index >= 0) {
            resources.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    public void update(R resource) {
        ValidationUtils.checkNull(resource);

        int index = indexOf(resource);
        if (index >= 0) {
            resources.set(index, resource);
            fireContentsChanged(this, index, index);
        }
    }

    /**
     * Moves the matching resource by a removal followed by an insertion, with index applied to the
     * shortened list. In [a,b,c,d,e], update(3, b) gives [a,c,d,b,e], firing a removal at 1 and an
     * addition at 3. A resource that is not found changes nothing.
     */
    public void update(int index, R resource) {
        ValidationUtils.checkNull(resource);

        int oldIndex = indexOf(resource);
        if (oldIndex >= 0) {
            resources.remove(oldIndex);
            resources.add(index, resource);
            fireIntervalRemoved(this, oldIndex, oldIndex);
            fireIntervalAdded(this, index, index);
        }
    }

    /**
     * Linear scan that returns the first position whose key equals the argument's key, or -1; the
     * key function runs on every stored element on each call.
     */
    private int indexOf(R resource) {
        Object resourceId = getResourceIdentity.apply(resource);

        for (int i = 0; i < resources.size(); i++) {
            Object resourceId2 = getResourceIdentity.apply(resources.get(i));
            if (Objects.equals(resourceId, resourceId2)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * endIndex is read before clearing because the removal event must report the old range, such
     * as 0 to 4 for five items.
     */
    public void clear() {
        if (!resources.isEmpty()) {
            int endIndex = resources.size() - 1;
            resources.clear();
            fireIntervalRemoved(this, 0, endIndex);
        }
    }


    @Override
    public int getSize() {
        return resources.size();
    }

    @Override
    public R getElementAt(int index) {
        return resources.get(index);
    }

}
