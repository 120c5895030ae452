// Stand-in for edu.uci.ics.jung.visualization.PluggableRenderContext2, which no JUNG release holds.
// In jung-visualization 2.0.1 the PluggableRenderContext constructor is package-private, so code
// outside this package cannot subclass it; this class opens it up for EnhancedRenderContext.
package edu.uci.ics.jung.visualization;

public class PluggableRenderContext2<V, E> extends PluggableRenderContext<V, E> {

    public PluggableRenderContext2() {
        super();
    }
}
