// Stand-in for JIDE Grids' CellRendererManager (commercial, not served by Maven Central): the global
// registry of cell renderers by value class and EditorContext that JideTable asks for renderers.
package com.jidesoft.grid;

import javax.swing.table.TableCellRenderer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CellRendererManager {

    private static final Map<Class<?>, Map<EditorContext, TableCellRenderer>> RENDERERS = new ConcurrentHashMap<>();

    public static void registerRenderer(Class<?> type, TableCellRenderer renderer, EditorContext context) {
        RENDERERS.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(context == null ? EditorContext.DEFAULT_CONTEXT : context, renderer);
    }

    public static void registerRenderer(Class<?> type, TableCellRenderer renderer) {
        registerRenderer(type, renderer, EditorContext.DEFAULT_CONTEXT);
    }

    /** Registers the renderers of the contexts this package defines. */
    public static void initDefaultRenderer() {
        registerRenderer(Boolean.class, new BooleanCheckBoxCellRenderer(), BooleanCheckBoxCellEditor.CONTEXT);
        registerRenderer(String.class, new MultilineStringCellRenderer(), MultilineStringCellEditor.CONTEXT);
    }

    /**
     * The renderer for the class (or its nearest registered superclass) under the context, else under
     * the default context; null when nothing fits.
     */
    static TableCellRenderer findRenderer(Class<?> type, EditorContext context) {
        TableCellRenderer renderer = find(type, context == null ? EditorContext.DEFAULT_CONTEXT : context);
        if (renderer == null && context != null && !EditorContext.DEFAULT_CONTEXT.equals(context)) {
            renderer = find(type, EditorContext.DEFAULT_CONTEXT);
        }
        return renderer;
    }

    private static TableCellRenderer find(Class<?> type, EditorContext context) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Map<EditorContext, TableCellRenderer> byContext = RENDERERS.get(c);
            if (byContext != null && byContext.containsKey(context)) {
                return byContext.get(context);
            }
        }
        return null;
    }
}
