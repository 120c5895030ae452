// Stand-in for JIDE Grids' EditorContext (commercial, not served by Maven Central): a named key,
// with an optional user object (for example a formatter), under which CellEditorManager and
// CellRendererManager keep editors and renderers for a value class. Equal names are equal contexts.
package com.jidesoft.grid;

import com.jidesoft.converter.AbstractContext;

public class EditorContext extends AbstractContext {

    /** The context of cells that ask for nothing special. */
    public static final EditorContext DEFAULT_CONTEXT = new EditorContext("");

    public EditorContext(String name) {
        super(name);
    }

    public EditorContext(String name, Object userObject) {
        super(name, userObject);
    }
}
