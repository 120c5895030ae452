// Stand-in for JIDE Dialogs' WizardStyle (commercial, not served by Maven Central): the process-wide
// look of wizard dialogs. Written from the callers, which all pick style 2 (steps pane on the left).
package com.jidesoft.wizard;

public class WizardStyle {

    /** Pages shown with a left pane (steps, help text or a custom pane) beside the page content. */
    public static final int JAVA_STYLE = 2;

    private static volatile int style = JAVA_STYLE;

    private WizardStyle() {
    }

    public static void setStyle(int newStyle) {
        style = newStyle;
    }

    static int getStyle() {
        return style;
    }
}
