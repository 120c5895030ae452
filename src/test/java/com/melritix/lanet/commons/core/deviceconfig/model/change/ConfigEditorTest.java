/*
 * Feeds a ConfigEditor's undoable edits to a Swing UndoManager and checks that adding ACL 10 can
 * be undone and then redone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;

import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigEditorTest {

    @Test
    void undoneChangeCanBeRedone() throws Exception {
        ConfigEditor editor = new ConfigEditor(new ConfigChangeKit(), new ConfigModel());
        UndoManager undoManager = new UndoManager();
        // The UndoManager only learns of edits made after it is registered, so this must come
        // before performChange.
        editor.addUndoableEditListener(undoManager);
        editor.performChange(new AddAclOp(new Acl("10", Acl.Type.NUMBERED_STANDARD)));

        undoManager.undo();
        assertTrue(undoManager.canRedo());
        undoManager.redo();

        // After redo, the model the editor now holds has the ACL again.
        assertTrue(editor.getConfigModel().hasAcl("10"));
    }
}
