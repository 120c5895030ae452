/*
 * An undo manager that also listens for edits and re-posts each edit it accepts to its own
 * listeners, reporting the source of the event that carried the edit. It also returns lists of its
 * edits: significant undoable edits newest first and significant redoable edits oldest first, so
 * each list begins with the next edit to undo or redo.
 */
package com.melritix.commons.ui.swing;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;

import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class EnhancedUndoManager extends UndoManager implements UndoableEditListener {

    /**
     * Holds the source of the latest edit event. Direct addEdit calls reuse whatever it holds,
     * which is the manager itself until the first event arrives.
     */
    private Object lastSource = this;

    private UndoableEditSupport support = new UndoableEditSupport() {
        @Override
        public synchronized void postEdit(final UndoableEdit edit) {
            // realSource is the source UndoableEditSupport puts on the events it fires, so
            // listeners see the original sender rather than this manager.
            realSource = lastSource;
            super.postEdit(edit);
        }
    };

    public synchronized List<UndoableEdit> getEdits() {
        return CollectionUtils.toImmutableList(edits);
    }

    public synchronized List<UndoableEdit> getUndoableEdits() {
        final ImmutableListBuilder<UndoableEdit> undoableEdits = new ImmutableListBuilder<>(edits.size());
        for (final UndoableEdit edit : edits) {
            if (edit.canUndo() && edit.isSignificant()) {
                // Inserting at 0 reverses the order, so the most recent undoable edit comes first.
                undoableEdits.add(0, edit);
            }
        }
        return undoableEdits.freeze();
    }

    public synchronized List<UndoableEdit> getRedoableEdits() {
        final ImmutableListBuilder<UndoableEdit> redoableEdits = new ImmutableListBuilder<>(edits.size());
        for (final UndoableEdit edit : edits) {
            if (edit.canRedo() && edit.isSignificant()) {
                redoableEdits.add(edit);
            }
        }
        return redoableEdits.freeze();
    }

    @Override
    public synchronized boolean addEdit(final UndoableEdit edit) {
        final boolean b = super.addEdit(edit);
        // Only edits the manager accepted are re-posted to listeners.
        if (b) {
            support.postEdit(edit);
        }
        return b;
    }

    @Override
    public synchronized void undoableEditHappened(final UndoableEditEvent e) {
        this.lastSource = e.getSource();
        addEdit(e.getEdit());
    }

    public void addUndoableEditListener(final UndoableEditListener listener) {
        support.addUndoableEditListener(listener);
    }

    public void removeUndoableEditListener(final UndoableEditListener listener) {
        support.removeUndoableEditListener(listener);
    }

}
