// Stand-in for JIDE Grids' CellEditorManager (commercial, not served by Maven Central): the global
// registry of cell editor factories by value class and EditorContext that JideTable asks for editors.
package com.jidesoft.grid;

import javax.swing.CellEditor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CellEditorManager {

    private static final Map<Class<?>, Map<EditorContext, CellEditorFactory>> FACTORIES = new ConcurrentHashMap<>();

    public static void registerEditor(Class<?> type, CellEditorFactory factory, EditorContext context) {
        FACTORIES.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(context == null ? EditorContext.DEFAULT_CONTEXT : context, factory);
    }

    /** Registers the editors of the contexts this package defines. */
    public static void initDefaultEditor() {
        registerEditor(Boolean.class, BooleanCheckBoxCellEditor::new, BooleanCheckBoxCellEditor.CONTEXT);
        registerEditor(String.class, MultilineStringCellEditor::new, MultilineStringCellEditor.CONTEXT);
        registerEditor(String.class, FolderNameCellEditor::new, FolderNameCellEditor.CONTEXT);
    }

    /**
     * A new editor for the class (or its nearest registered superclass) under the context, else under
     * the default context; null when nothing fits.
     */
    static CellEditor findEditor(Class<?> type, EditorContext context) {
        CellEditorFactory factory = find(type, context == null ? EditorContext.DEFAULT_CONTEXT : context);
        if (factory == null && context != null && !EditorContext.DEFAULT_CONTEXT.equals(context)) {
            factory = find(type, EditorContext.DEFAULT_CONTEXT);
        }
        return factory == null ? null : factory.create();
    }

    private static CellEditorFactory find(Class<?> type, EditorContext context) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Map<EditorContext, CellEditorFactory> byContext = FACTORIES.get(c);
            if (byContext != null && byContext.containsKey(context)) {
                return byContext.get(context);
            }
        }
        return null;
    }
}
