// Stand-in for JIDE Action Framework's CommandMenuBar (commercial, not served by Maven Central): a
// CommandBar set up as a window's menu bar, stretched to the full width.
package com.jidesoft.action;

public class CommandMenuBar extends CommandBar {

    public CommandMenuBar() {
        setMenuBar(true);
        setStretch(true);
        setFloatable(false);
        setChevronAlwaysVisible(false);
    }
}
