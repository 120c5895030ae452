package com.melritix.lanet.client.ui.topology;

/**
 * Callback that topology code calls to ask for a redraw.
 */
public interface TopologyRepaintable {

    public void repaint();
}
// vim: set ts=8 sts=4 sw=4 expandtab softtabstop:
