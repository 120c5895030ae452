/*
 * Standalone Swing demo for edge label placement on a TestTopology. Two interface vertices on one
 * device sit at x = -200 and x = 200, joined by directed edges named with String ids. A toolbar
 * holds zoom buttons, three exclusive mouse-mode toggles, an Add Edge button and a slider. The
 * slider writes a static closeness value that the String edge style reads at paint time, so moving
 * it shifts labels along the edges. Vertex and edge styles are chosen from each element's runtime
 * class, with a default fallback. A popup menu removes edges and saves or restores zoom and
 * position. main shows the frame and then fits the graph to the view.
 */
package com.melritix.lanet.client.ui.topology.test;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.functor.transformers.MapTransformer;
import com.melritix.commons.functor.transformers.ObjectToClassTransformer;
import com.melritix.commons.functor.transformers.OutputIterableTransformer;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.jung.layout.MappedVertexLayoutTransformer;
import com.melritix.commons.jung.layout.SimpleVertexLayout;
import com.melritix.commons.jung.layout.VertexLayoutSetLayout;
import com.melritix.commons.jung.style.CascadingEdgeStyle;
import com.melritix.commons.jung.style.CascadingVertexStyle;
import com.melritix.commons.jung.style.EdgeStyle;
import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.IfPickedOrHighlightedStyleContextTransformer;
import com.melritix.commons.jung.style.StyleContext;
import com.melritix.commons.jung.style.VertexStyle;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.ui.topology.style.InterfaceVertexStyle;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemViewUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.util.ArrowFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ChainedTransformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestEdgeLabel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared static value in the range 0.0 to 1.0. The slider writes it, and the String edge
     * style's closeness transformer reads it on each paint.
     */
    private static double edgeLabelCloseness = 0.5;

    private TestTopology topology;

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        JFrame frame = new JFrame("TestEdgeLabel");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        TestEdgeLabel panel = new TestEdgeLabel();
        frame.setContentPane(panel);
        frame.setSize(1200, 800);
        frame.setVisible(true);
        // Fitting runs only after the frame has its size and is visible.
        panel.postDisplay();
    }

    public TestEdgeLabel() {
        super(new BorderLayout());
        LOGGER.debug("TestEgeLabel()");
        // The layout, vertex styles and edge styles are built by the static factories below,
        // before the topology exists.
        this.topology = new TestTopology(makeLayout(), makeVertexStyles(), makeEdgeStyles());
        this.add(this.topology, BorderLayout.CENTER);
        this.topology.setPopupHandler(new TopologyPopupHandler(this.topology));
        this.topology.setLegend(new JLabel("This is a legend overlay"));

        DeviceSerial deviceSerial = new DeviceSerial("device0");
        final InterfaceId fe0 = new InterfaceId(deviceSerial, "FastEthernet0");
        final InterfaceId fe1 = new InterfaceId(deviceSerial, "FastEthernet1");

        this.topology.addVertex(fe0, new Point2D.Double(-200.0, 0.0));
        this.topology.addVertex(fe1, new Point2D.Double(200.0, 0.0));

        // One counter is shared by the initial loop and the Add Edge button, so edge names keep
        // increasing (Edge1, Edge2, ...) and do not repeat. The anonymous listener needs an
        // effectively final holder, which the AtomicInteger provides.
        final AtomicInteger nextIntegerId = new AtomicInteger(1);
        // The loop runs once, adding only Edge1.
        for (int i = 0; i < 1; ++i) {
            this.topology.addDirectedEdge("Edge" + nextIntegerId.getAndIncrement(), fe0, fe1);
        }

        JPanel buttonPanel = new JPanel();

        JButton zoomInButton = SystemViewUtil.createCommandBarButton(this.topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_IN), false, true);
        JButton zoomOutButton = SystemViewUtil.createCommandBarButton(this.topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT), false, true);

        JButton setSelectAndPanMouseModeButton = SystemViewUtil.createCommandBarToggleButton(this.topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.PAN_AND_MOVE_OBJECTS));
        JButton setMultiSelectMouseModeButton = SystemViewUtil.createCommandBarToggleButton(this.topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.MULTISELECT));
        JButton setConnectMouseModeButton = SystemViewUtil.createCommandBarToggleButton(this.topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.CONNECT));
        // The ButtonGroup keeps the three mouse-mode toggles mutually exclusive. Select-and-pan
        // starts selected.
        ButtonGroup setMouseModeButtonGroup = new ButtonGroup();
        setMouseModeButtonGroup.add(setSelectAndPanMouseModeButton);
        setMouseModeButtonGroup.add(setMultiSelectMouseModeButton);
        setMouseModeButtonGroup.add(setConnectMouseModeButton);
        setSelectAndPanMouseModeButton.setSelected(true);

        // The slider runs from 0 to 100 and starts at closeness * 100. With the initial 0.5 it
        // starts at 50.
        final JSlider edgeLabelClosenessSlider = new JSlider(0, 100, (int) (edgeLabelCloseness * 100));
        edgeLabelClosenessSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Maps the slider to 0.0 to 1.0, so 30 becomes 0.3. The repaint is needed because
                // the new value is only read when the edges are drawn.
                edgeLabelCloseness = ((double) edgeLabelClosenessSlider.getValue()) / 100.0;
                TestEdgeLabel.this.topology.repaint();
            }
        });

        JButton addEdgeButton = new JButton(new ActionBean().setName("Add Edge").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Every added edge runs from fe0 to fe1, so repeated clicks stack parallel edges
                // between the same two vertices.
                TestEdgeLabel.this.topology.addDirectedEdge("Edge" + nextIntegerId.getAndIncrement(), fe0, fe1);
            }
        }));

        buttonPanel.add(zoomInButton);
        buttonPanel.add(zoomOutButton);
        buttonPanel.add(setSelectAndPanMouseModeButton);
        buttonPanel.add(setMultiSelectMouseModeButton);
        buttonPanel.add(setConnectMouseModeButton);
        buttonPanel.add(edgeLabelClosenessSlider);
        buttonPanel.add(addEdgeButton);

        this.add(buttonPanel, BorderLayout.NORTH);
    }

    public void postDisplay() {
        this.topology.fitToView();
    }

    /**
     * The MappedVertexLayoutTransformer is given an empty map together with a default
     * SimpleVertexLayout for Object.
     */
    private static Layout<Object, Object> makeLayout() {
        final SimpleVertexLayout<Object, Object, Object> defaultLayout = new SimpleVertexLayout<>(Object.class);
        OutputIterableTransformer transformer = new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(), defaultLayout);
        return new VertexLayoutSetLayout<>(transformer);
    }

    private static VertexStyleSet<Object> makeVertexStyles() {
        // Vertex labels use getDisplayName for Labeled elements and toString otherwise. For the
        // InterfaceId vertices here, the label comes from whichever applies to that class.
        final VertexStyle<Object> DEFAULT_VERTEX_STYLE = new CascadingVertexStyle<Object>()
                .setDrawPaint(Color.GRAY)
                .setFillPaint(new Color(242, 242, 242))
                .setFont(new Font("Arial", Font.BOLD, 14))
                .setShape(TopologyStyleUtils.makeCircle(21.0))
                .setStroke(new BasicStroke(2.0f))
                .setPosition(Renderer.VertexLabel.Position.CNTR)
                .setLabelText(new Transformer<StyleContext<? extends Object>, String>() {
                    @Override
                    public String transform(StyleContext<? extends Object> context) {
                        final Object element = context.getElement();
                        final String label = (element instanceof Labeled) ? ((Labeled) element).getDisplayName() : element.toString();
                        return label;
                    }
                });

        // InterfaceId vertices get an InterfaceVertexStyle for NETFLOW, built on top of the
        // default style.
        final VertexStyle<InterfaceId> NETFLOW_INTERFACE_STYLE = new InterfaceVertexStyle(DEFAULT_VERTEX_STYLE, TechnologyType.NETFLOW);

        // The lookup is keyed by the class object: InterfaceId.class maps to the interface style,
        // and any other class gets DEFAULT_VERTEX_STYLE.
        final Transformer<Class<?>, VertexStyle<?>> NETFLOW_VERTEX_STYLE_TRANSFORMER =
                new MapTransformer<>(CollectionUtils.toImmutableMap(new ImmutablePair<Class<?>, VertexStyle<?>>(InterfaceId.class, NETFLOW_INTERFACE_STYLE)), DEFAULT_VERTEX_STYLE);

        // Chains element to class to style. For example, fe0 becomes InterfaceId.class, which
        // selects NETFLOW_INTERFACE_STYLE.
        final VertexStyleSet<Object> NETFLOW_VERTEX_STYLE_SET = new VertexStyleSet(
                ChainedTransformer.<Object, Class<?>, VertexStyle<?>>getInstance(ObjectToClassTransformer.<Class<?>>getInstance(), NETFLOW_VERTEX_STYLE_TRANSFORMER));

        return NETFLOW_VERTEX_STYLE_SET;
    }

    private static EdgeStyleSet<Object> makeEdgeStyles() {
        // Line and arrow paints switch between black and light gray depending on picked or
        // highlighted state. Label closeness is fixed at 0.5 for edges that are not Strings.
        EdgeStyle<Object> DEFAULT_EDGE_STYLE = new CascadingEdgeStyle<Object>()
                .setDrawPaint(new IfPickedOrHighlightedStyleContextTransformer<>(Color.BLACK, Color.LIGHT_GRAY))
                .setArrowDrawPaint(new IfPickedOrHighlightedStyleContextTransformer<>(Color.BLACK, Color.LIGHT_GRAY))
                .setArrowFillPaint(new IfPickedOrHighlightedStyleContextTransformer<>(Color.BLACK, Color.LIGHT_GRAY))
                .setShape2(new EdgeShape.QuadCurve())
                .setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, null, 0.0f))
                .setArrowShape(ArrowFactory.getNotchedArrow(10, 8, 1))
                .setLabelCloseness(0.5);

        // String edges inherit the default style, but override it with the string itself as the
        // label (for example "Edge1"), a thicker 4.0 stroke, and a closeness that follows the
        // slider.
        final EdgeStyle<String> STRING_EDGE_STYLE = new CascadingEdgeStyle<String>(DEFAULT_EDGE_STYLE)
                .setLabelText(new Transformer<StyleContext<? extends String>, String>() {
                    @Override
                    public String transform(StyleContext<? extends String> context) {
                        return context.getElement();
                    }

                })
                .setStroke(new BasicStroke(4.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, null, 0.0f))
                .setLabelCloseness(new Transformer<StyleContext<? extends String>, Number>() {
                    @Override
                    public Number transform(StyleContext<? extends String> context) {
                        // Returns the current static value on every call. This is why a slider
                        // change followed by a repaint moves the labels without rebuilding the
                        // style.
                        return edgeLabelCloseness;
                    }
                });

        // String.class selects STRING_EDGE_STYLE, and other edge classes fall back to
        // DEFAULT_EDGE_STYLE. Every edge this demo adds is a String.
        final Transformer<Class<?>, EdgeStyle<?>> EDGE_STYLE_TRANSFORMER =
                new MapTransformer<>(CollectionUtils.toImmutableMap(new ImmutablePair<Class<?>, EdgeStyle<?>>(String.class, STRING_EDGE_STYLE)), DEFAULT_EDGE_STYLE);

        final EdgeStyleSet<Object> EDGE_STYLE_SET = new EdgeStyleSet(
                ChainedTransformer.<Object, Class<?>, EdgeStyle<?>>getInstance(ObjectToClassTransformer.<Class<?>>getInstance(), EDGE_STYLE_TRANSFORMER));

        return EDGE_STYLE_SET;
    }

    /**
     * One handler instance serves every popup, so the saved scale and position survive between
     * menus. Both start empty.
     */
    private static class TopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {

        private final MutableSingleton<Double> savedScale = new MutableSingleton<>();
        private final MutableSingleton<Point2D> savedPosition = new MutableSingleton<>();

        private final TestTopology topology;

        public TopologyPopupHandler(TestTopology topology) {
            if (topology == null) {
                throw new IllegalArgumentException("topology is null");
            }
            this.topology = topology;
        }

        @Override
        public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup) {
            final GraphElement<Object, Object> element = context.getGraphElement();
            // The Remove Edge item and its separator appear only when the click hit an edge. A
            // null element (empty background) or a vertex shows only the view items.
            if ((element != null) && !element.isVertex()) {
                final Object edge = element.getEdge();
                popup.add(new ActionBean().setName("Remove Edge").setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        topology.removeEdge(edge);
                    }
                }));
                popup.addSeparator();
            }
            popup.add(new ActionBean().setName("Reset View").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    topology.resetView();
                }
            }));
            popup.add(new ActionBean().setName("Reset Layout").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    topology.resetLayout();
                }
            }));

            popup.add(new ActionBean().setName("Save Zoom Level").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    savedScale.set(topology.getScale());
                }
            }));

            final Action restoreScaleAction = new ActionBean().setName("Restore Zoom Level").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reachable only when a scale has been saved, because the action is disabled
                    // while savedScale is empty.
                    topology.setScale(savedScale.get());
                }
            });
            popup.add(restoreScaleAction);

            popup.add(new ActionBean().setName("Save position").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    savedPosition.set(topology.getPosition());
                }
            }));

            final Action restorePositionAction = new ActionBean().setName("Restore position").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    topology.setPosition(savedPosition.get());
                }
            });
            // Enabled state is computed each time the menu is built. After Save position, the
            // restore item becomes enabled on the next popup, not the current one.
            restorePositionAction.setEnabled(savedPosition.get() != null);
            popup.add(restorePositionAction);

            popup.add(new ActionBean().setName("Fit to view").setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    topology.fitToView();
                }
            }));

            // Set after the action was added to the popup. The menu item built from this Action
            // picks up the change, so ordering does not matter here.
            restoreScaleAction.setEnabled(savedScale.get() != null);
        }
    }
}
