/*
 * Tracks which picked topology groups take part in a mouse drag and reports them to registered
 * listeners. Pressing and each drag event add the identifier of every picked TopologyGroup to a
 * shared ordered set and send listeners a copy through draggingGroups. Releasing sends a final
 * copy through groupsDragged and empties the set, so the next gesture starts fresh. Press and
 * release also pass through to the inherited picking plugin.
 */
package com.melritix.lanet.client.ui.topology.mouse;

import com.melritix.commons.jung.control.EnhancedPickingGraphMousePlugin;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.picking.PickedState;

import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class GroupDraggingMousePlugin<V, E> extends EnhancedPickingGraphMousePlugin<V, E> {
    /**
     * Copy-on-write list, so each notification loop runs over a snapshot and a listener may add or
     * remove listeners without breaking it.
     */
    private final CopyOnWriteArrayList<GroupDraggingMouseListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Ordered set: ids keep first-seen order, and a group picked on both press and drag is stored
     * once.
     */
    private final Set<GroupIdentifier> draggingGroups = new LinkedHashSet<>();

    public void addListener(GroupDraggingMouseListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.add(listener);
    }

    public void removeListener(GroupDraggingMouseListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.remove(listener);
    }

    /**
     * Only adds ids, so a group unpicked mid-drag stays in the set until release; listeners are
     * called only when the set is non-empty.
     */
    private void enableGroupsDraggingIfGroupsSelected(MouseEvent e) {
        @SuppressWarnings("unchecked")
        VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();

        PickedState<V> pickedVertexState = view.getPickedVertexState();
        Set<V> pickedObjects = pickedVertexState.getPicked();

        for (V pickedObject : pickedObjects) {
            if (pickedObject instanceof TopologyGroup) {
                TopologyGroup group = (TopologyGroup) pickedObject;
                GroupIdentifier groupId = group.getId();
                draggingGroups.add(groupId);
            }
        }

        if (!draggingGroups.isEmpty()) {
            // The copy keeps what listeners received unchanged by later adds or by the clear on
            // release.
            Set<GroupIdentifier> draggingGroupsCopy = new LinkedHashSet<>(draggingGroups);
            for (GroupDraggingMouseListener listener : listeners) {
                listener.draggingGroups(draggingGroupsCopy);
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Runs before the inherited press handling, so it reads the picked state as it stood
        // before that handling.
        enableGroupsDraggingIfGroupsSelected(e);
        super.mousePressed(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        enableGroupsDraggingIfGroupsSelected(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!draggingGroups.isEmpty()) {
            // The copy is taken before the clear so listeners still get every id.
            Set<GroupIdentifier> draggingGroupsCopy = new LinkedHashSet<>(draggingGroups);
            draggingGroups.clear();

            for (GroupDraggingMouseListener listener : listeners) {
                listener.groupsDragged(draggingGroupsCopy);
            }
        }

        super.mouseReleased(e);
    }

    /**
     * draggingGroups may fire many times per gesture with a growing set; groupsDragged fires once,
     * on release.
     */
    public interface GroupDraggingMouseListener {
        void draggingGroups(Set<GroupIdentifier> groupIds);
        void groupsDragged(Set<GroupIdentifier> groupIds);
    }
}
